// Stand-in for the MobFox mediation custom native event type (the stand-in serves ads itself and passes none).
package com.mobfox.sdk.customevents;

public interface CustomEventNative {
}
