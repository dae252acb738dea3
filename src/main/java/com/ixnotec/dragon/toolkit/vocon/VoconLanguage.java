package com.ixnotec.dragon.toolkit.vocon;

/** A VoCon acoustic model language, by its name in the model files. */
public class VoconLanguage {
    public final String name;

    public VoconLanguage(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoconLanguage && ((VoconLanguage) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
