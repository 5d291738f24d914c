// A script of the applet's package that its service loads by path (loadJsFiles).
var util = { double: function (n) { return n * 2; } };
