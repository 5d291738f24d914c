// Stand-in for TopOn (com.anythink): the info of a shown ad; no TopOn ad is ever shown in this build, so it carries nothing.
package com.anythink.core.api;

public class ATAdInfo {
}
