// Stand-in for the vendor's social share SDK (not served by any registry): the share platforms.
package com.umeng.socialize.bean;

/**
 * Share platform stand-in: no platforms are needed.
 */
public enum SHARE_MEDIA {
}
