// Stand-in for the host's com.github.L_Ender, not the real class.
package com.github;

public class L_Ender {
}
