// Stand-in for NeoForge's ModelProperty, written for this build: a typed key into ModelData.
package net.neoforged.neoforge.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
