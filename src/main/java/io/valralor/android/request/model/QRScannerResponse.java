package io.valralor.android.request.model;

/**
 * What a scanned QR URL stands for: the page to load, or a message.
 */
public class QRScannerResponse {
    public String url;
    public String message;
    public String type;
    public String featuredImage;
}
