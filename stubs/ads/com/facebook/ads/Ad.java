// Stand-in for the Facebook Audience Network SDK (not served here): there is no ad network, so nothing ever loads.
package com.facebook.ads;

public interface Ad {
}
