// Stand-in for FML's IExtensionPoint marker, written for this build: the type of things a mod hands its container (e.g. a config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
