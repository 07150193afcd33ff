/*
 * Holds a JavaScript snippet that is evaluated in the page to strip an earlier player layout and
 * add a vertical swipe that toggles canvas mode on the open gold-themed big player. The swipe
 * listeners are registered only once per window, guarded by a flag set on window, so repeated
 * injection does not stack handlers. A gesture is stored on press and checked on release against
 * distance, angle and direction, and clicks that follow a toggle are swallowed briefly. The script
 * also exposes a diagnostic function that reports player state and rounded element rectangles.
 */
package com.telmetec.app

/**
 * Exposes the script as a constant with no state of its own, so any state lives only in the page
 * the script runs in.
 */
object WebPlayerLayout {
  /**
   * A swipe counts only if the pointer id matches, |dy| is at least 52 px and exceeds 1.2·|dx|,
   * and it runs upward to enter canvas mode or downward to leave it; for example dy = −60 with dx
   * = 30 enters, but with dx = 55 it is ignored because 60 ≤ 66. The toggle is also refused unless
   * the canvas video has a source that is not marked failed and the player carries
   * obg-canvas-ready. Pointer events are used only on devices with no touch support, and the touch
   * path blocks scrolling once a move passes 12 px in the toggle direction.
   */
  val script: String = """(function(){
          document.documentElement.classList.remove('obg-android-player-v75');
          document.getElementById('obg-android-player-layout-v75')?.remove();
          if(!window.__obgCanvasSwipeV85){
            let gesture=null,suppressClickUntil=0;
            const layers=()=>document.querySelector('.sheet.open,#obgBigMoreMenu.open,#obgPlayerPlaylistDialog.open,#obgBigQueuePanel.open');
            function begin(e,x,y,id){
              gesture=null;
              const player=document.getElementById('obgBigPlayer');
              if(!player?.classList.contains('open')||player.dataset.playerTheme!=='obg_gold'||!player.contains(e.target)||layers())return;
              if(e.target?.closest?.('button,input,a,label,select,textarea,.obg-big-progress,.obg-big-controls,.obg-big-actions'))return;
              gesture={player,x,y,id,mode:player.classList.contains('obg-canvas-mode')};
            }
            function finish(e,x,y,id){
              const g=gesture;gesture=null;
              if(!g||g.id!==id||!g.player.classList.contains('open')||layers())return;
              const dx=x-g.x,dy=y-g.y;
              if(Math.abs(dy)<52||Math.abs(dy)<=Math.abs(dx)*1.2||(g.mode?dy<0:dy>0))return;
              const video=document.getElementById('obgBigCanvas');
              if(!video?.dataset.canvasSrc||video.dataset.canvasFailed===video.dataset.canvasSrc||!g.player.classList.contains('obg-canvas-ready'))return;
              if(e.cancelable)e.preventDefault();
              e.stopImmediatePropagation();
              suppressClickUntil=performance.now()+650;
              g.player.classList.toggle('obg-canvas-mode',!g.mode);
              g.player.style.removeProperty('transition');g.player.style.removeProperty('transform');
              if(typeof applyObgMotionLayoutPrefs==='function')applyObgMotionLayoutPrefs();
            }
            if('PointerEvent' in window&&!('ontouchstart' in window)&&!(navigator.maxTouchPoints>0)){
              window.addEventListener('pointerdown',e=>{
                if(e.isPrimary===false||(e.pointerType==='mouse'&&e.button!==0)){gesture=null;return;}
                begin(e,e.clientX,e.clientY,e.pointerId);
              },{capture:true,passive:true});
              window.addEventListener('pointerup',e=>finish(e,e.clientX,e.clientY,e.pointerId),{capture:true,passive:false});
              window.addEventListener('pointercancel',()=>{gesture=null},{capture:true,passive:true});
            }else{
              window.addEventListener('touchstart',e=>{
                if(e.touches.length!==1){gesture=null;return;}
                const t=e.touches[0];begin(e,t.clientX,t.clientY,t.identifier);
              },{capture:true,passive:true});
              window.addEventListener('touchmove',e=>{
                const g=gesture;if(!g||e.touches.length!==1||layers())return;
                const t=e.touches[0],dx=t.clientX-g.x,dy=t.clientY-g.y;
                if(t.identifier===g.id&&Math.abs(dy)>12&&Math.abs(dy)>Math.abs(dx)*1.2&&(g.mode?dy>0:dy<0)&&g.player.classList.contains('obg-canvas-ready')&&e.cancelable)e.preventDefault();
              },{capture:true,passive:false});
              window.addEventListener('touchend',e=>{
                const t=e.changedTouches[0];if(t)finish(e,t.clientX,t.clientY,t.identifier);
              },{capture:true,passive:false});
              window.addEventListener('touchcancel',()=>{gesture=null},{capture:true,passive:true});
            }
            window.addEventListener('click',e=>{
              if(performance.now()<suppressClickUntil&&document.getElementById('obgBigPlayer')?.contains(e.target)){
                e.preventDefault();e.stopImmediatePropagation();
              }
            },true);
            window.__obgCanvasSwipeV85=true;
          }
          window.__obgPlayerLayoutV75={diagnostic:function(){
            var p=document.getElementById('obgBigPlayer'),c=document.getElementById('obgBigCover'),s=document.getElementById('obgBigSeek');
            function rect(e){if(!e)return null;var r=e.getBoundingClientRect();return {x:Math.round(r.x),y:Math.round(r.y),w:Math.round(r.width),h:Math.round(r.height)};}
            return {active:!!p&&p.classList.contains('open'),gold:!!p&&p.dataset.playerTheme==='obg_gold',canvasVideo:(function(){var v=document.getElementById('obgBigCanvas');return v?{source:!!v.dataset.canvasSrc,ready:v.readyState,failed:!!v.dataset.canvasFailed,error:v.error?.code||0}:null})(),canvas:!!p&&p.classList.contains('obg-canvas-mode'),viewport:{w:innerWidth,h:innerHeight},player:rect(p),cover:rect(c),info:rect(p?.querySelector('.obg-big-info')),title:rect(document.getElementById('obgBigTitle')),progress:rect(p?.querySelector('.obg-big-progress')),actions:rect(document.getElementById('obgBigActions')),like:rect(document.getElementById('obgBigLike')),artistMore:rect(document.getElementById('obgArtistMoreButton')),coverFit:c?getComputedStyle(c).objectFit:null,seek:rect(s),seekDisplay:s?getComputedStyle(s).display:null};
          }};
        })();"""
}
