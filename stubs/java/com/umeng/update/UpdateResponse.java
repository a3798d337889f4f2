package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's UpdateResponse (the SDK can't be had here).
 * The app's listeners read none of its members.
 */
public class UpdateResponse {
}
