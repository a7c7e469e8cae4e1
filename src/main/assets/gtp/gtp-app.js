/*
 * The app's script for the site's pages, injected at document start where supported and again
 * when each page finishes, so it runs safely twice. MainActivity puts the stylesheet, as a quoted
 * string, in place of the placeholder below. window.__gtpApp.back() answers whether the page took
 * the back press itself.
 */
(function () {
  if (!document.getElementById('gtp-app-css')) {
    var style = document.createElement('style');
    style.id = 'gtp-app-css';
    style.textContent = __GTP_CSS__;
    (document.head || document.documentElement).appendChild(style);
  }
  window.__gtpApp = window.__gtpApp || {
    // An open dialog takes the back press and is closed.
    back: function () {
      var dialog = document.querySelector('dialog[open]');
      if (!dialog) return false;
      dialog.close();
      return true;
    }
  };
})();
