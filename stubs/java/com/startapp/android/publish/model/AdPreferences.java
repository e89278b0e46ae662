package com.startapp.android.publish.model;

/** Stand-in for the StartApp ad network's ad preferences: holds nothing. */
public class AdPreferences {
}
