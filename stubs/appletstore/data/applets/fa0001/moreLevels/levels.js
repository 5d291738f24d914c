// The applet's sub-package "moreLevels", loaded by name (createLoadSubPackageTask).
var moreLevels = [4, 5, 6];
