package com.syvonix.lib.applet.pagecore.components.wheel.model

/** A region of the first level with the regions of the second, each with those of the third. */
class CityOption(val name: String, val districts: List<DistrictOption>?) {

    class DistrictOption(val name: String, val items: List<WheelItemLeaf>?) {

        class WheelItemLeaf(val name: String)
    }
}
