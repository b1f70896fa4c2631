package app.payment2;

/**
 * The server, reseller key and client version that a demo boarding request is sent with.
 */
public final class BoardingRequest {
    public final String baseUrl;
    public final String apiKey;
    public final String clientVersion;

    public BoardingRequest(String baseUrl, String apiKey, String clientVersion) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.clientVersion = clientVersion;
    }
}
