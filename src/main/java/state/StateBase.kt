package state

/** The common base of the app's sealed state hierarchies, such as Mode. */
abstract class StateBase
