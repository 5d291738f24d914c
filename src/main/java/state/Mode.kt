/*
 * Sealed set of four singleton Mode objects, all StateBase subtypes.
 */
package state

sealed class Mode  : StateBase() {

    object ModeOne:Mode()

    object ModeTwo:Mode()

    object ModeThree:Mode()

    object ModeFour:Mode()
}
