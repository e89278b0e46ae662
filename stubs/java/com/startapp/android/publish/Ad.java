package com.startapp.android.publish;

/** Stand-in for the StartApp ad network's ad handle: no ad is ever there. */
public interface Ad {
}
