// Stand-in for the legacy Google AdMob SDK (not served): the request handed to a mediation custom event.
package com.google.ads.mediation;

public class MediationAdRequest {
}
