/*
 * Holds, as a Kotlin string, a JavaScript program that helps with the login and profile forms in
 * the page. Each scan sets autocomplete hints: username, current-password and nickname, plus
 * contact and address hints in #artistProfileForm where none exist. It may refill the email from
 * localStorage and wraps each password field in a span with a button that toggles between password
 * and text. A MutationObserver queues at most one scan per animation frame when inputs or forms
 * appear or a type or autocomplete attribute changes. Fields are masked again on submit or when
 * #authSheet loses its open class.
 */
package com.telmetec.app

/**
 * Singleton with no Kotlin-side state. The window.__obgFormAssistanceV63 flag makes a second run
 * in the same document return before it adds another style element or observer. The entries
 * WeakMap links each bound input to its button, so bind skips inputs already wrapped and mask can
 * relabel their buttons.
 */
object WebFormAssistance {
    /**
     * The stored obgRememberEmail value fills the email field only when that field is empty and
     * the remember_login box is absent or checked. The toggle does nothing on disabled or
     * read-only inputs. It keeps the caret and selection across the type switch by saving
     * selectionStart and selectionEnd, refocusing without scrolling and restoring them. A password
     * autocomplete of current-password or new-password is kept, and any other value is replaced
     * with current-password. The wrapper copies the input's inline gridColumn so the field keeps
     * its place in a grid layout.
     */
    val script = """(function(){
 'use strict';
 if(window.__obgFormAssistanceV63)return;
 window.__obgFormAssistanceV63=true;
 var entries=new WeakMap(),sheets=new WeakSet(),queued=false;
 var eye='<svg aria-hidden="true" width="20" height="20" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.8"><path d="M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12Z"/><circle cx="12" cy="12" r="3"/></svg>';
 var style=document.createElement('style');style.id='obg-password-style-v63';
 style.textContent='.obg-pass-wrap-v63{position:relative;display:block;width:100%;min-width:0}.obg-pass-wrap-v63>input{width:100%;box-sizing:border-box;padding-inline-end:52px!important}.obg-pass-eye-v63{position:absolute;right:6px;top:50%;transform:translateY(-50%);width:36px;height:36px;min-width:36px;padding:0!important;display:flex;align-items:center;justify-content:center;border:1px solid rgba(225,184,74,.45);border-radius:8px;background:#14161c;color:#e1b84a;cursor:pointer}';
 document.head.appendChild(style);
 function label(input,button){var shown=input.type==='text';button.setAttribute('aria-pressed',String(shown));button.setAttribute('aria-label',shown?'Passwort verbergen':'Passwort anzeigen');button.title=shown?'Passwort verbergen':'Passwort anzeigen';}
 function bind(input){
   if(entries.has(input))return;
   var wrap=document.createElement('span');wrap.className='obg-pass-wrap-v63';
   if(input.style.gridColumn)wrap.style.gridColumn=input.style.gridColumn;
   input.parentNode.insertBefore(wrap,input);wrap.appendChild(input);
   var button=document.createElement('button');button.type='button';button.className='obg-pass-eye-v63';button.innerHTML=eye;
   input.setAttribute('data-obg-pass63','1');
   if(input.id)button.setAttribute('aria-controls',input.id);
   label(input,button);wrap.appendChild(button);entries.set(input,button);
   button.addEventListener('click',function(){
     if(input.disabled||input.readOnly)return;
     var start=input.selectionStart,end=input.selectionEnd;
     input.type=input.type==='password'?'text':'password';label(input,button);
     try{input.focus({preventScroll:true});if(start!==null&&end!==null)input.setSelectionRange(start,end);}catch(_){}
   });
 }
 function setHint(input,hint){if(input.getAttribute('autocomplete')!==hint)input.setAttribute('autocomplete',hint);}
 function mask(root){root.querySelectorAll('input[data-obg-pass63]').forEach(function(input){input.type='password';var button=entries.get(input);if(button)label(input,button);});}
 function watchSheet(sheet){if(sheets.has(sheet))return;sheets.add(sheet);new MutationObserver(function(){if(!sheet.classList.contains('open'))mask(sheet);}).observe(sheet,{attributes:true,attributeFilter:['class']});}
 function scan(){
   queued=false;
   var sheet=document.getElementById('authSheet');if(sheet)watchSheet(sheet);
   var form=document.getElementById('authForm');
   if(form){
     if(form.getAttribute('autocomplete')!=='on')form.setAttribute('autocomplete','on');
     var email=form.querySelector('input[name="email"]'),password=form.querySelector('input[name="password"]');
     if(email){setHint(email,'username');email.setAttribute('autocapitalize','none');email.setAttribute('spellcheck','false');email.setAttribute('inputmode','email');
       var remember=form.querySelector('input[name="remember_login"]');
       if(!email.value&&(!remember||remember.checked)){try{var saved=localStorage.getItem('obgRememberEmail');if(saved)email.value=saved;}catch(_){}}
     }
     if(password&&!/^(current-password|new-password)$/.test(password.getAttribute('autocomplete')||''))setHint(password,'current-password');
     var name=form.querySelector('input[name="name"]');if(name&&!name.getAttribute('autocomplete'))setHint(name,'nickname');
   }
   // Optional data suggestions stay within the user's own profile form, never admin/checkout forms.
   var profile=document.getElementById('artistProfileForm');
   if(profile){var hints={name:'name',email:'email',phone:'tel',first_name:'given-name',last_name:'family-name',street:'address-line1',city:'address-level2',postal_code:'postal-code',country:'country-name'};
     Object.keys(hints).forEach(function(name){var input=profile.querySelector('input[name="'+name+'"]');if(input&&!input.getAttribute('autocomplete'))setHint(input,hints[name]);});}
   document.querySelectorAll('#authForm input[name="password"],input[autocomplete="current-password"],input[autocomplete="new-password"]').forEach(bind);
 }
 function schedule(){if(!queued){queued=true;requestAnimationFrame(scan);}}
 new MutationObserver(function(records){
   if(records.some(function(m){
     if(m.type==='attributes')return m.target.matches('input[type="password"],input[data-obg-pass63]');
     return Array.from(m.addedNodes).some(function(n){return n.nodeType===1&&(n.matches('input,form')||n.querySelector('input[type="password"],input[autocomplete="current-password"],input[autocomplete="new-password"]'));});
   }))schedule();
 }).observe(document.body,{childList:true,subtree:true,attributes:true,attributeFilter:['type','autocomplete']});
 document.addEventListener('submit',function(event){
   if(!(event.target instanceof HTMLFormElement))return;
   mask(event.target);
 },true);
 scan();
})();"""
}
