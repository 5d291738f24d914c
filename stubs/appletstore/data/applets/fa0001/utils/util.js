var util = { double: function (n) { return n * 2; } };
