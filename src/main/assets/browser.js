// Evaluated by BrowserClient in each page of the browser tab once it has loaded: links that open a new window
// (target="_blank") get the "newtab:" prefix, which BrowserClient opens outside the app.
(function () {
	var links = document.querySelectorAll('a[target="_blank"]');
	for (var i = 0; i < links.length; i++) {
		var link = links[i];
		if (link.href && link.href.indexOf('newtab:') !== 0) {
			link.href = 'newtab:' + link.href;
			link.removeAttribute('target');
		}
	}
})();
