<html><body><div id="content"><h1>About this app</h1><p>Privacy and app information.</p></div><div id="footer">footer</div></body></html>
