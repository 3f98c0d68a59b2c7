/*
 * Stand-in for the VXG player's configuration (veg.mediaplayer.sdk.MediaPlayerConfig), which no registry serves:
 * the settings the app gives the player. The stand-in player reads the URL, the data receive timeout (how long a
 * lost source may stay silent before CP_ERROR_NODATA_TIMEOUT) and the audio switch; it keeps the others as given.
 */
package veg.mediaplayer.sdk;

/**
 * Holds each setting in a plain field that its setter stores without any check; only the URL, data
 * receive timeout and audio switch can be read back, and they start as an empty string, 30000 and
 * 1, while every other field starts at zero and has no getter.
 */
public class MediaPlayerConfig {

    private String connectionUrl = "";
    private int connectionNetworkProtocol;
    private int connectionDetectionTime;
    private int connectionBufferingTime;
    private int decodingType;
    private int rendererType;
    private int synchroEnable;
    private int synchroNeedDropVideoFrames;
    private int enableColorVideo;
    private int enableAspectRatio;
    private int dataReceiveTimeout = 30000;
    private int numberOfCPUCores;
    private int enableAudio = 1;
    private int startPreroll;
    private int aspectRatioMode;
    private int decoderLatency;

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public void setConnectionNetworkProtocol(int connectionNetworkProtocol) {
        this.connectionNetworkProtocol = connectionNetworkProtocol;
    }

    public void setConnectionDetectionTime(int connectionDetectionTime) {
        this.connectionDetectionTime = connectionDetectionTime;
    }

    public void setConnectionBufferingTime(int connectionBufferingTime) {
        this.connectionBufferingTime = connectionBufferingTime;
    }

    public void setDecodingType(int decodingType) {
        this.decodingType = decodingType;
    }

    public void setRendererType(int rendererType) {
        this.rendererType = rendererType;
    }

    public void setSynchroEnable(int synchroEnable) {
        this.synchroEnable = synchroEnable;
    }

    public void setSynchroNeedDropVideoFrames(int synchroNeedDropVideoFrames) {
        this.synchroNeedDropVideoFrames = synchroNeedDropVideoFrames;
    }

    public void setEnableColorVideo(int enableColorVideo) {
        this.enableColorVideo = enableColorVideo;
    }

    public void setEnableAspectRatio(int enableAspectRatio) {
        this.enableAspectRatio = enableAspectRatio;
    }

    public int getDataReceiveTimeout() {
        return dataReceiveTimeout;
    }

    public void setDataReceiveTimeout(int dataReceiveTimeout) {
        this.dataReceiveTimeout = dataReceiveTimeout;
    }

    public void setNumberOfCPUCores(int numberOfCPUCores) {
        this.numberOfCPUCores = numberOfCPUCores;
    }

    public int getEnableAudio() {
        return enableAudio;
    }

    public void setEnableAudio(int enableAudio) {
        this.enableAudio = enableAudio;
    }

    public void setStartPreroll(int startPreroll) {
        this.startPreroll = startPreroll;
    }

    public void setAspectRatioMode(int aspectRatioMode) {
        this.aspectRatioMode = aspectRatioMode;
    }

    public void setDecoderLatency(int decoderLatency) {
        this.decoderLatency = decoderLatency;
    }
}
