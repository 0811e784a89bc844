/*
 * Checks Nbt in two ways. A document holding every tag type is written, read back and written
 * again, and both files must have the same bytes in gzip and plain form. Then three malformed
 * files must each raise IOException.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NbtTest {

    @TempDir
    File dir;

    @Test
    void rewritesEveryTagUnchangedGzippedOrPlain() throws IOException {
        for (boolean gzip : new boolean[] {true, false}) {
            Nbt.Doc d = new Nbt.Doc();
            d.gzip = gzip;
            d.name = "root";
            Nbt.ListTag empty = new Nbt.ListTag();
            empty.type = Nbt.STRING;
            Nbt.ListTag compounds = new Nbt.ListTag();
            compounds.type = Nbt.COMPOUND;
            compounds.items.add(new LinkedHashMap<>(Map.of("l", 9L)));
            d.root.put("b", (byte) 1);
            d.root.put("s", (short) 2);
            d.root.put("i", 3);
            // RawFloat and RawDouble carry raw bits, so a NaN with its lowest bit set must come
            // back bit for bit.
            d.root.put("f", new Nbt.RawFloat(Float.floatToRawIntBits(Float.NaN) | 1));
            d.root.put("d", new Nbt.RawDouble(Double.doubleToRawLongBits(0.1)));
            d.root.put("ba", new byte[] {1, 2});
            d.root.put("str", "é");
            d.root.put("empty", empty);
            d.root.put("list", compounds);
            d.root.put("ia", new int[] {4});
            d.root.put("la", new long[] {5L});
            File a = new File(dir, "a" + gzip);
            File b = new File(dir, "b" + gzip);
            Nbt.write(a, d);
            Nbt.Doc back = Nbt.read(a);
            assertEquals(gzip, back.gzip);
            assertEquals("root", back.name);
            Nbt.write(b, back);
            // Comparing the two files' bytes catches any tag whose type, order or value changed in
            // the read.
            assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
            // An empty list still records its element type, STRING here, and must keep it.
            assertEquals(Nbt.STRING, ((Nbt.ListTag) back.root.get("empty")).type);
        }
    }

    @Test
    void refusesBadLengthsDepthAndStart() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(Nbt.COMPOUND);
        out.writeUTF("");
        out.writeByte(Nbt.INT_ARRAY);
        out.writeUTF("x");
        // A length of -1 for the int array must be refused as a bad NBT length.
        out.writeInt(-1);
        File bad = new File(dir, "bad");
        Files.write(bad.toPath(), bytes.toByteArray());
        assertTrue(assertThrows(IOException.class, () -> Nbt.read(bad)).getMessage().contains("bad NBT length"));

        bytes.reset();
        out.writeByte(Nbt.COMPOUND);
        out.writeUTF("");
        out.writeByte(Nbt.LIST);
        out.writeUTF("x");
        // Each level writes element type LIST and a count of 1, so every list holds one more list,
        // 600 deep in all.
        for (int i = 0; i < 600; i++) {
            out.writeByte(Nbt.LIST);
            out.writeInt(1);
        }
        File deep = new File(dir, "deep");
        Files.write(deep.toPath(), bytes.toByteArray());
        assertTrue(assertThrows(IOException.class, () -> Nbt.read(deep)).getMessage().contains("nested too deep"));

        // A file that starts with a LIST tag and an empty name, rather than a compound, must also
        // fail.
        Files.write(bad.toPath(), new byte[] {Nbt.LIST, 0, 0});
        assertThrows(IOException.class, () -> Nbt.read(bad));
    }
}
