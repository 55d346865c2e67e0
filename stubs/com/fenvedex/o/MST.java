// Stand-in for the new store's file: writes what it is given as plain text, a line each.
package com.fenvedex.o;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class MST {

    private final Writer m_out;
    private TYM m_types;

    private MST(Writer out) {
        m_out = out;
    }

    /** Creates the new file, replacing one that is there. */
    public static MST aC(CFG config, String path, int mode) {
        try {
            return new MST(Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void aF(TYM types) {
        m_types = types;
    }

    public TYM aI() {
        return m_types;
    }

    /** The store, which the update collectors are made for. */
    public MST Uw() {
        return this;
    }

    /** Called as pages go by; nothing to do here. */
    public void at(int n) {
    }

    /** Writes a line per update: "root" for type -2, "object" for any other. */
    public void UX(Object a, VLS batch, long b) {
        for (int i = 0; i < batch.m_updates.size(); i++) {
            int typeId = batch.m_typeIds.get(i);
            PRU update = batch.m_updates.get(i);
            String record = new String(update.m_record, StandardCharsets.UTF_8);
            if (record.endsWith(" ")) {
                record = record.substring(0, record.length() - 1);
            }
            if (typeId == -2) {
                line("root " + update.m_key + " " + record);
            } else {
                line("object " + typeId + " " + update.m_key + " " + record);
            }
        }
    }

    /** Nothing to do here. */
    public void Uz(int n) {
    }

    /** Writes a line per internal field: pairs holds a field number, then its value, and so on. */
    public void UA(Object a, boolean b, Object c, Object d, int[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            line("field " + pairs[i] + " " + pairs[i + 1]);
        }
    }

    /** Closes the file. */
    public void Ux() {
        try {
            m_out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void line(String text) {
        try {
            m_out.write(text);
            m_out.write('\n');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
