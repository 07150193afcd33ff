(function(){
 'use strict';
 // Page side of WebFileShare: a file the page made (video, image, audio) goes to the app in
 // chunks of at most 64 KiB over window.OBGAndroidShare, as start, chunk..., finish; every message
 // carries a token that the app's reply echoes. navigator.share with one such file shares it
 // through Android, and a click on a download link to a blob: or data: URL saves it.
 if(window.__obgGeneratedShareV67||!window.OBGAndroidShare)return;
 const bridge=window.OBGAndroidShare,CHUNK=65536,waiting=new Map();
 const types=['video/mp4','video/webm','image/jpeg','image/png','audio/wav','audio/mpeg','audio/mp4'];
 let queue=Promise.resolve(),next=0;
 bridge.addEventListener('message',e=>{
  let reply;try{reply=JSON.parse(e.data)}catch(_){return}
  const done=waiting.get(reply.token);if(done){waiting.delete(reply.token);done(reply)}
 });
 function call(message){return new Promise((resolve,reject)=>{
  const token='t'+(++next)+'-'+Date.now().toString(36);
  waiting.set(token,reply=>reply.ok?resolve(reply):reject(new Error(reply.error||'Dateifreigabe fehlgeschlagen.')));
  bridge.postMessage(JSON.stringify(Object.assign({token},message)));
 })}
 function base64(blob){return new Promise((resolve,reject)=>{
  const reader=new FileReader();
  reader.onload=()=>{const url=String(reader.result);resolve(url.slice(url.indexOf(',')+1))};
  reader.onerror=()=>reject(reader.error);reader.readAsDataURL(blob);
 })}
 async function transfer(blob,name,mode){
  const id='g'+Date.now().toString(36)+Math.random().toString(36).slice(2,10);
  await call({id,op:'start',mime:blob.type,size:blob.size,name:String(name||''),mode});
  try{
   for(let sequence=0,at=0;at<blob.size;sequence++,at+=CHUNK)await call({id,op:'chunk',sequence,data:await base64(blob.slice(at,at+CHUNK))});
   return await call({id,op:'finish'});
  }catch(e){bridge.postMessage(JSON.stringify({id,op:'cancel'}));throw e}
 }
 // The app takes one file at a time, so transfers wait for the one before.
 function send(blob,name,mode){const run=queue.then(()=>transfer(blob,name,mode));queue=run.catch(()=>{});return run}
 function shareable(data){const files=data&&data.files;return !!files&&files.length===1&&types.includes(files[0].type)}
 const share=navigator.share&&navigator.share.bind(navigator),canShare=navigator.canShare&&navigator.canShare.bind(navigator);
 navigator.share=function(data){
  if(shareable(data))return send(data.files[0],data.files[0].name,'share').then(()=>undefined);
  return share?share(data):Promise.reject(new DOMException('Teilen ist hier nicht verfügbar','NotAllowedError'));
 };
 navigator.canShare=function(data){return shareable(data)||(canShare?canShare(data):false)};
 document.addEventListener('click',e=>{
  const link=e.target?.closest?.('a[download]');
  if(!link||!/^(blob|data):/.test(link.href))return;
  e.preventDefault();
  fetch(link.href).then(r=>r.blob()).then(blob=>send(blob,link.getAttribute('download'),'save')).catch(()=>{});
 },true);
 window.__obgGeneratedShareV67={share:(blob,name)=>send(blob,name,'share'),save:(blob,name)=>send(blob,name,'save')};
})();
