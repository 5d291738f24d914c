// The game's second level, a sub-package it loads when the first is won.
module.exports = { rows: 12, speed: 2 };
