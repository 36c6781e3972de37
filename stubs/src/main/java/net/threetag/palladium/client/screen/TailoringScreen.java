// Stand-in for the host's net.threetag.palladium.client.screen.TailoringScreen, not the real class.
package net.threetag.palladium.client.screen;

public class TailoringScreen {
}
