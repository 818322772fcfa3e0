package project.iobird.menutiumchef.models;

import java.io.Serializable;

/**
 * A stored picture, known by its download url.
 */
public class Image implements Serializable {
    private String url;

    public Image() {}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
