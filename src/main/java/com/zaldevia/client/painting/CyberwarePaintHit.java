/*
 * Holds a texture key, pixel coordinates and UV; the shorter constructor uses key "base".
 */
package com.zaldevia.client.painting;

public record CyberwarePaintHit(String textureKey, int pixelX, int pixelY, float uvU, float uvV) {
    public CyberwarePaintHit(int pixelX, int pixelY, float uvU, float uvV) {
        this("base", pixelX, pixelY, uvU, uvV);
    }
}
