// Stand-in for the host's com.mojang.brigadier.exceptions.CommandExceptionType, not the real class.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
