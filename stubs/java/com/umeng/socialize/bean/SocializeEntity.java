// Stand-in for the vendor's social share SDK (not served by any registry): the shared entity.
package com.umeng.socialize.bean;

/**
 * Shared entity stand-in: carries nothing.
 */
public class SocializeEntity {
}
