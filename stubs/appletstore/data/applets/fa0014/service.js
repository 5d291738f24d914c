// The applet's service script: the page moves and UI calls come from its handlers.
App({});
