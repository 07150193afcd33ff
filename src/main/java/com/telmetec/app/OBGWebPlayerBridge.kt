/*
 * Provides two JavaScript snippets for the web view's player. installScript runs once per page
 * because a window flag guards it, and it registers capture-phase listeners that turn a short
 * touch or pen tap, or a click, on #miniPlayer into a call to window.openOBGBigPlayer. backScript
 * closes that big player and reports whether it did: it uses history.back when the history state
 * marks the player, and otherwise clicks #obgBigClose.
 */
package com.telmetec.app

/**
 * A tap counts only if the same primary pointer moves at most 12 px on each axis and lifts within
 * 600 ms, so a 15 px drag is ignored. #openBigPlayerTap is checked before the control exclusion,
 * so it opens the player even inside a button. A tap usually fires pointerup and then click;
 * lastOpen makes the second event within 500 ms get cancelled rather than reopen the player.
 * Events are cancelled only once #obgBigPlayer carries the open class, and the injected style
 * forces that open state to be visible.
 */
internal object OBGWebPlayerBridge {
    // Opens the big player when the mini player is tapped, ignoring taps on its controls.
    val installScript = """
        (function(){
          if(window.__obgAndroidPlayerV61)return;
          window.__obgAndroidPlayerV61=true;
          var press=null,lastOpen=0;
          function candidate(target){
            if(!(target instanceof Element))return null;
            var mini=target.closest('#miniPlayer');
            if(!mini)return null;
            if(target.closest('#openBigPlayerTap'))return mini;
            if(target.closest('button,input,select,textarea,a,[role="button"],.artist-link,#miniArtist'))return null;
            return mini;
          }
          function openPlayer(event){
            if(!candidate(event.target))return false;
            if(Date.now()-lastOpen<500){event.preventDefault();event.stopImmediatePropagation();return true;}
            if(typeof window.openOBGBigPlayer!=='function')return false;
            window.openOBGBigPlayer();
            var big=document.getElementById('obgBigPlayer');
            if(!big || !big.classList.contains('open'))return false;
            lastOpen=Date.now();
            event.preventDefault();event.stopImmediatePropagation();return true;
          }
          document.addEventListener('pointerdown',function(event){
            if(event.isPrimary===false || !candidate(event.target)){press=null;return;}
            press={x:event.clientX,y:event.clientY,time:Date.now(),id:event.pointerId};
          },true);
          document.addEventListener('pointercancel',function(){press=null;},true);
          document.addEventListener('pointerup',function(event){
            var start=press;press=null;
            if(!start || start.id!==event.pointerId || event.isPrimary===false)return;
            if(event.pointerType!=='touch' && event.pointerType!=='pen')return;
            if(Math.abs(event.clientX-start.x)>12 || Math.abs(event.clientY-start.y)>12 || Date.now()-start.time>600)return;
            openPlayer(event);
          },true);
          document.addEventListener('click',openPlayer,true);
          var style=document.createElement('style');style.id='obgAndroidPlayerV61';
          style.textContent='html body #obgBigPlayer.open[aria-hidden="false"]{visibility:visible!important;opacity:1!important;pointer-events:auto!important;}';
          document.head.appendChild(style);
        })();
    """.trimIndent()

    // Closes the big player if it is open; evaluates to true when the back press was handled.
    val backScript = """
        (function(){
          var player=document.getElementById('obgBigPlayer');
          if(!player || !player.classList.contains('open'))return false;
          if(history.state && history.state.obgBigPlayer){history.back();return true;}
          var close=document.getElementById('obgBigClose');
          if(!close)return false;
          close.click();return true;
        })();
    """.trimIndent()
}
