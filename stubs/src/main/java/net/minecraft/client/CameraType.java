// Stand-in for the host's net.minecraft.client.CameraType, not the real class.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
