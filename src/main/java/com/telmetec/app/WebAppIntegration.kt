/*
 * Keeps, as a Kotlin string, a JavaScript program that replaces HTMLMediaElement.prototype.play so
 * that native audio-focus events can pause and resume the page's audio. The script tracks the
 * audio and video elements it finds. It posts a JSON "media" snapshot through
 * window.OBGAndroidApp.postMessage on media events, on DOM changes (debounced to 80 ms) and every
 * 1500 ms. The native side drives it through the functions published on window.__obgAndroidV64.
 * pauseFocus sets the shared blocked flag and records the paused elements in interrupted.
 * focusGain or userPlay replays them, and userPause clears that record. grantPlay answers the
 * "request" messages the script sends while blocked.
 */
package com.telmetec.app

/**
 * Singleton with no Kotlin-side state; all state lives in the page, and the script returns at once
 * when window.__obgAndroidV64 already exists. The snapshot takes title and artist from the current
 * song, the mini player text or mediaSession metadata, cut to 180 characters. During an ad it
 * sends fixed ad labels and no artwork, and otherwise keeps artwork only as an https URL of at
 * most 1200 characters. canSkip and canSeek need the #audio element, no active ad and
 * obgIsAdFreeAccount() returning true. seek also accepts only finite values from 0 to 864000.
 */
object WebAppIntegration {
    /**
     * While blocked, play() on an audible element is rejected with AbortError unless
     * navigator.userActivation is active, or a trusted press on a play control, or Space or Enter
     * outside form fields, came within 15000 ms. In that case it cancels older requests, sends a
     * request id and waits up to 8000 ms. grantPlay rejects if not allowed or if the owner or src
     * changed; otherwise it unblocks and plays. pauseFocus also records #audio when it is already
     * paused but lastPlaying shows the same src and owner and intent holds, so that focusGain
     * resumes it. focusGain resumes nothing while obgUserPaused is set.
     */
    val script = """(function(){
 'use strict';
 if(window.__obgAndroidV64)return;
 const media=new Set(), interrupted=new Map(), lastPlaying=new Map(), pausedAds=new Map();let blocked=false, timer=0, gestureAt=0;const pending=new Map();
 const originalPlay=HTMLMediaElement.prototype.play;
 function send(data){try{window.OBGAndroidApp.postMessage(JSON.stringify(data))}catch(_){}}
 function isAudible(m){return !m.muted&&m.volume>0&&!m.ended}
 function primary(){return document.getElementById('audio')}
 function owner(){try{return typeof me==='object'&&me?String(me.id||'guest'):'guest'}catch(_){return 'guest'}}
 function mainIntent(){try{return typeof obgPlaybackIntent!=='undefined'&&obgPlaybackIntent&&!(typeof obgUserPaused!=='undefined'&&obgUserPaused)}catch(_){return false}}
 function saved(m){return {src:m.src||m.currentSrc,owner:owner()}}
 function adsActive(){try{return (typeof obgAdPlaying!=='undefined'&&obgAdPlaying)||(typeof obgVideoAdActive!=='undefined'&&obgVideoAdActive)}catch(_){return false}}
 function controlsAllowed(){try{return !!primary()&&!adsActive()&&typeof obgIsAdFreeAccount==='function'&&obgIsAdFreeAccount()}catch(_){return false}}
 function skip(dir){if(!blocked&&controlsAllowed()&&(dir===1||dir===-1)&&typeof adjacent==='function')adjacent(dir)}
 function seek(seconds){if(!blocked&&controlsAllowed()&&Number.isFinite(seconds)&&seconds>=0&&seconds<=864000&&typeof obgSeekTo==='function')obgSeekTo(seconds)}
 function snapshot(){
  const active=[...media].filter(m=>!m.paused&&isAudible(m));
  active.forEach(m=>lastPlaying.set(m,saved(m)));
  let userPaused=false;try{userPaused=typeof obgUserPaused!=='undefined'&&obgUserPaused}catch(_){}
  const main=primary(),meta=navigator.mediaSession&&navigator.mediaSession.metadata;
  const ad=adsActive();
  const song=typeof current!=='undefined'&&current?current:null;
  const text=id=>document.getElementById(id)?.textContent?.trim();
  const title=(ad?'Werbung':song?.title||text('miniTitle')||meta?.title)||'OBG STREAM';
  const artist=(ad?'OBG STREAM · Free':song?.artist||text('miniArtist')||meta?.artist)||'';
  const image=ad?'':song?.cover||document.getElementById('miniCover')?.querySelector('img')?.src||meta?.artwork?.[0]?.src;
  let artwork='';
  if(image)try{
   const url=new URL(image,document.baseURI);
   if(url.protocol==='https:'&&url.href.length<=1200)artwork=url.href;
  }catch(_){}
  return {type:'media',active:active.length>0,blocked,focusInterrupted:navigator.audioSession?.state==='interrupted',userPaused,intended:!!mainIntent(),canSkip:controlsAllowed()&&typeof adjacent==='function',canSeek:controlsAllowed()&&typeof obgSeekTo==='function',
   title:String(title).slice(0,180),artist:String(artist).slice(0,180),artwork,
   position:main&&Number.isFinite(main.currentTime)?main.currentTime:0,
   duration:main&&Number.isFinite(main.duration)?main.duration:0,
   widgetMediaError:!!main?.error,widgetBuffering:!!main&&!main.paused&&main.readyState<3,widgetEnded:!!main?.ended};
 }
 function report(){send(snapshot())}
 function track(m){if(media.has(m))return;media.add(m);
  ['play','playing','pause','ended','error','volumechange'].forEach(t=>m.addEventListener(t,()=>{if(blocked&&!m.paused&&isAudible(m))m.pause();report()}));
 }
 function noteGesture(e){
  if(e.isTrusted&&e.target?.closest?.('#play,#obgBigPlay,[data-play],[data-album-play],#playlistPlayAll,.playlist-play-all'))gestureAt=Date.now();
 }
 document.addEventListener('pointerdown',noteGesture,true);
 document.addEventListener('click',noteGesture,true);
 document.addEventListener('keydown',e=>{if(e.isTrusted&&(e.code==='Space'||e.code==='Enter')&&!/INPUT|TEXTAREA|SELECT/.test(e.target?.tagName||''))gestureAt=Date.now()},true);
 function cancelPending(reason){for(const [id,p]of pending){clearTimeout(p.timer);p.reject(new DOMException(reason,'AbortError'))}pending.clear()}
 function grantPlay(id,allowed){
  const p=pending.get(id);if(!p)return;pending.delete(id);clearTimeout(p.timer);
  if(!allowed||owner()!==p.owner||(p.m.getAttribute('src')||p.m.src)!==p.src){p.reject(new DOMException('Audiofreigabe nicht verfügbar oder Auswahl geändert','AbortError'));return}
  blocked=false;clearWebFocus();interrupted.clear();
  try{Promise.resolve(originalPlay.call(p.m)).then(p.resolve,p.reject)}catch(e){p.reject(e)}
 }
 HTMLMediaElement.prototype.play=function(){
  track(this);
  if(blocked&&isAudible(this)){
   const explicit=!!navigator.userActivation?.isActive || (gestureAt>0&&Date.now()-gestureAt<15000);
   if(!explicit)return Promise.reject(new DOMException('Wiedergabe bleibt während der Audiounterbrechung pausiert','AbortError'));
   gestureAt=0;cancelPending('Neuere Wiedergabe ausgewählt');
   const m=this,id=Date.now().toString(36)+'-'+Math.random().toString(36).slice(2);
   return new Promise((resolve,reject)=>{
    const entry={m,src:m.getAttribute('src')||m.src,owner:owner(),resolve,reject};
    entry.timer=setTimeout(()=>{if(pending.delete(id))reject(new DOMException('Audiofreigabe hat nicht geantwortet','AbortError'))},8000);
    pending.set(id,entry);send({type:'request',id});
   });
  }
  const result=originalPlay.apply(this,arguments);result&&result.then(report,report);return result;
 };
 function pauseFocus(){
  if(blocked)return;
  blocked=true;
  gestureAt=0;
  cancelPending('Audiofokus verloren');
  document.querySelectorAll('audio,video').forEach(track);
  const main=primary();
  for(const m of media){
   if(!isAudible(m))continue;
   const item=saved(m),previous=lastPlaying.get(m);
   const wasPlayingCurrentSong=m===main&&!adsActive()&&mainIntent()&&item.src&&
    previous?.src===item.src&&previous.owner===item.owner;
   if(!m.paused||wasPlayingCurrentSong)interrupted.set(m,item);
  }
  try{if(typeof obgMarkSystemAudioInterrupted==='function')obgMarkSystemAudioInterrupted(true)}catch(_){}
  for(const m of interrupted.keys())m.pause();report();
 }
 function clearWebFocus(){try{
  if(typeof obgExternalAudioFocusHeld!=='undefined')obgExternalAudioFocusHeld=false;
  if(typeof obgConfirmedAudioFocusLoss!=='undefined')obgConfirmedAudioFocusLoss=false;
  if(typeof obgSystemAudioInterrupted!=='undefined')obgSystemAudioInterrupted=false;
  if(typeof obgExternalMediaPaused!=='undefined')obgExternalMediaPaused=false;
 }catch(_){}}
 function focusGain(){
  blocked=false;clearWebFocus();let userPaused=false;
  try{userPaused=typeof obgUserPaused!=='undefined'&&obgUserPaused}catch(_){}
  const saved=[...interrupted];interrupted.clear();
  const main=primary();
  if(!userPaused)for(const [m,item]of saved){
   if(m.paused&&!m.ended&&(m.src||m.currentSrc)===item.src&&owner()===item.owner&&
      (m!==main||adsActive()||mainIntent()))originalPlay.call(m)?.catch(()=>{});
  }
  report();
 }
 function userPause(){
  gestureAt=0;cancelPending("Wiedergabe bewusst pausiert");
  if(adsActive())for(const m of media)if(m!==primary()&&(!m.paused||interrupted.has(m))&&isAudible(m))pausedAds.set(m,saved(m));
  interrupted.clear();lastPlaying.clear();blocked=false;clearWebFocus();
  try{if(typeof obgUserPaused!=='undefined')obgUserPaused=true;if(typeof obgPlaybackIntent!=='undefined')obgPlaybackIntent=false;if(typeof clearObgPlaybackRecovery==='function')clearObgPlaybackRecovery()}catch(_){}
  for(const m of media)if(!m.paused&&isAudible(m))m.pause();report();
 }
 function userPlay(){
  if(adsActive()&&pausedAds.size){
   blocked=false;clearWebFocus();
   for(const [m,item]of pausedAds)if(m.paused&&!m.ended&&owner()===item.owner&&(m.src||m.currentSrc)===item.src){
    try{if(typeof obgUserPaused!=='undefined')obgUserPaused=false;if(typeof obgPlaybackIntent!=='undefined')obgPlaybackIntent=true}catch(_){}
    originalPlay.call(m)?.catch(()=>{});
   }
   pausedAds.clear();report();return;
  }
  pausedAds.clear();
  if(blocked||interrupted.size){focusGain();return}
  blocked=false;clearWebFocus();interrupted.clear();
  // Website's own play button performs account, premium and advertising checks.
  const btn=document.getElementById('play');if(btn&&primary()?.paused)btn.click();
 }
 function diagnostic(){return {blocked,pending:pending.size,bridge:typeof window.OBGAndroidApp?.postMessage==='function'}}
 function scan(){document.querySelectorAll('audio,video').forEach(track);report();adminTools()}
 function adminTools(){
  const panel=document.querySelector('#app .obg-admin-panel-page');
  const old=document.getElementById('obgAndroidAdminToolsV64');
  let admin=false;try{admin=typeof me==='object'&&me&&String(me.role).toLowerCase()==='admin'}catch(_){}
  if(!admin||!panel){old?.remove();return}
  if(old)return;
  const box=document.createElement('div');box.id='obgAndroidAdminToolsV64';box.className='obg-nested-menu';
  [['Hilfe & App-Diagnose','help'],['Android Auto','auto']].forEach(([label,action])=>{
   const b=document.createElement('button');b.type='button';b.className='obg-nested-menu-row';
   const text=document.createElement('span');text.className='obg-nested-menu-label';text.textContent=label;b.append(text);
   b.addEventListener('click',()=>send({type:'admin',action}));box.append(b);
  });panel.append(box);
 }
 window.__obgAndroidV64={pauseFocus,focusGain,userPause,userPlay,skip,seek,report,scan,grantPlay,diagnostic};
 document.addEventListener('play',e=>{if(e.target instanceof HTMLMediaElement)track(e.target)},true);
 new MutationObserver(()=>{clearTimeout(timer);timer=setTimeout(scan,80)}).observe(document.body,{childList:true,subtree:true});
 const audioSession=navigator.audioSession;
 if(typeof audioSession?.addEventListener==='function'){
  const syncAudioFocus=()=>{
   if(audioSession.state==='interrupted')pauseFocus();
   else if(audioSession.state==='active'&&blocked)focusGain();
  };
  audioSession.addEventListener('statechange',syncAudioFocus,{capture:true});
  syncAudioFocus();
 }
 scan();setInterval(scan,1500);
})();
"""
}
