package cn.teldanor.socialsec.client.zxing.decoding;

/**
 * Enumerates possible sources of the barcode input Intent.
 */
public enum IntentSource {

  NATIVE_APP_INTENT,

  PRODUCT_SEARCH_LINK,

  ZXING_LINK,

  /**
   * Used when no recognised Intent started the scan.
   */
  NONE
}
