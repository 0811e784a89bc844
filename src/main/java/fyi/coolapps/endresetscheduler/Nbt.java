/*
 * Reads an NBT file into a tree of plain Java values, lets callers reach child compounds and
 * overwrite long tags by name, and writes the tree back. Callers are expected to use read, then
 * change the Doc's root map, then write. The Doc carries the root name and gzip flag from read to
 * write, so output matches input. Parsing goes through compound and payload, which call each other
 * and share a depth count. Writing mirrors them through writeCompound and writePayload, with
 * typeOf recovering each tag byte from the Java class that reading produced. dump renders any
 * subtree as indented text.
 */
package fyi.coolapps.endresetscheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Just enough NBT to read and rewrite a level.dat.
 *
 * <p>Reading is generic — every tag becomes a plain Java value (boxed integers, raw float/double bits, String,
 * arrays, {@link ListTag}, and ordered maps for compounds), so a file of any shape survives a read-and-rewrite
 * round trip.
 *
 * <p>Compression is detected rather than assumed: the file is written back the way it was read.
 */
final class Nbt {

    /**
     * Tag type bytes: reading switches on them to choose a payload, and writing gets them back
     * from typeOf, so both sides must use the same set.
     */
    static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    /** An NBT list: the element type rides along so an empty list survives a round trip too. */
    static final class ListTag {
        /**
         * Writing emits this byte before the item count, and the byte is never derived from the
         * items, so it must match their classes.
         */
        byte type; // element type
        final List<Object> items = new ArrayList<>();
    }

    /** A parsed document: the root tag's name, its compound, and whether the file was gzipped. */
    static final class Doc {
        String name = "";
        Map<String, Object> root = new LinkedHashMap<>();
        /**
         * Only a default for a Doc built by hand; read always overwrites it from the file's first
         * two bytes.
         */
        boolean gzip = true;
    }

    private Nbt() {
    }

    static Doc read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Doc doc = new Doc();
        // Sniff, not assume: gzip magic 1F 8B; anything else is read as uncompressed.
        doc.gzip = bytes.length > 2 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B;
        // Files of two bytes or fewer count as uncompressed and then fail while reading the root
        // header.
        InputStream in = new ByteArrayInputStream(bytes);
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(
                doc.gzip ? new GZIPInputStream(in) : in))) {
            // The root must be a compound (byte 10); any other first byte is rejected before
            // anything else is parsed.
            byte type = data.readByte();
            if (type != COMPOUND) {
                throw new IOException(file.getName() + " does not start with a compound tag");
            }
            doc.name = data.readUTF();
            // The root starts at depth 0, and each nested compound or list adds one toward the 512
            // limit.
            doc.root = compound(data, 0);
        }
        return doc;
    }

    /** Write a document the way it says it was read — same name, same compression. */
    static void write(File file, Doc doc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                doc.gzip ? new GZIPOutputStream(bytes) : bytes))) {
            out.writeByte(COMPOUND);
            out.writeUTF(doc.name);
            writeCompound(out, doc.root);
        }
        // Write to a temp file and move it into place, so a failed write never leaves a half-written file.
        File tmp = new File(file.getParentFile(), file.getName() + ".ers-tmp");
        // The whole document is serialised into memory before any disk write, so an exception from
        // typeOf or a cast leaves the target file untouched.
        Files.write(tmp.toPath(), bytes.toByteArray());
        try {
            // An atomic replace is tried first; if the filesystem refuses it with an IOException,
            // a plain replacing move is used instead.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- walking the tree ---

    static Map<String, Object> child(Map<String, Object> of, String name) {
        // Returns null for a null map, a missing key or a non-compound value, so chained lookups
        // such as child(child(root, "Data"), "x") yield null at the first level that is absent.
        Object o = of == null ? null : of.get(name);
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** Set every LONG tag called {@code name}, at any depth. Returns how many. */
    static int setLongs(Object in, String name, long value) {
        int n = 0;
        if (in instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) in).entrySet()) {
                // A matching key whose value is not a Long, such as a compound with that name, is
                // searched rather than set. For {Data:{Time:5L, Sub:{Time:7L}}}, setLongs(root,
                // "Time", 0) sets both and returns 2.
                if (entry.getKey().equals(name) && entry.getValue() instanceof Long) {
                    // Replacing a value is not a structural change, so iteration goes on and key
                    // order is kept.
                    entry.setValue(value);
                    n++;
                } else {
                    n += setLongs(entry.getValue(), name, value);
                }
            }
        } else if (in instanceof ListTag) {
            for (Object item : ((ListTag) in).items) {
                n += setLongs(item, name, value);
            }
        }
        return n;
    }

    // --- reading ---

    private static Map<String, Object> compound(DataInputStream in, int depth) throws IOException {
        // Deeply nested input ends in an IOException here, not in unbounded recursion.
        if (depth > 512) {
            throw new IOException("NBT nested too deep");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            byte type = in.readByte();
            if (type == END) {
                return map;
            }
            String name = in.readUTF();
            // A LinkedHashMap keeps file order for the rewrite. A repeated name keeps its first
            // position but takes the later value, so duplicates collapse into one entry.
            map.put(name, payload(in, type, depth + 1));
        }
    }

    private static Object payload(DataInputStream in, byte type, int depth) throws IOException {
        switch (type) {
            // Integers stay boxed as their own class, so typeOf can tell the tag type from the
            // value alone.
            case BYTE: return in.readByte();
            case SHORT: return in.readShort();
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case FLOAT: return new RawFloat(in.readInt());
            case DOUBLE: return new RawDouble(in.readLong());
            case BYTE_ARRAY: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return a;
            }
            case STRING: return in.readUTF();
            case LIST: {
                ListTag list = new ListTag();
                list.type = in.readByte();
                // List items carry no type byte or name. A list typed END with a nonzero length
                // reaches the default case and throws, because payload has no END branch.
                int len = length(in);
                if (depth > 512) {
                    throw new IOException("NBT nested too deep");
                }
                for (int i = 0; i < len; i++) {
                    // Compound items go straight to compound, the same shape writePayload uses
                    // when it writes them back.
                    list.items.add(list.type == COMPOUND ? compound(in, depth + 1) : payload(in, list.type, depth + 1));
                }
                return list;
            }
            // Uses the depth the caller already raised, so a named compound counts one level.
            case COMPOUND: return compound(in, depth);
            case INT_ARRAY: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case LONG_ARRAY: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            default: throw new IOException("unknown NBT tag type " + type);
        }
    }

    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Lengths are capped at 1 << 26 (67,108,864 elements) and negatives are rejected before
        // any array is allocated, so a corrupt count cannot request a huge array.
        if (n < 0 || n > 1 << 26) {
            throw new IOException("bad NBT length " + n);
        }
        return n;
    }

    /** Floats and doubles are kept as their bits, so a read-and-rewrite round trip cannot change them. */
    static final class RawFloat {
        final int bits;

        RawFloat(int bits) {
            this.bits = bits;
        }

        @Override
        public String toString() {
            // Only for display: dump appends these through toString, while writing uses bits.
            return Float.toString(Float.intBitsToFloat(bits));
        }
    }

    static final class RawDouble {
        final long bits;

        RawDouble(long bits) {
            this.bits = bits;
        }

        @Override
        public String toString() {
            return Double.toString(Double.longBitsToDouble(bits));
        }
    }

    // --- writing ---

    private static byte typeOf(Object v) throws IOException {
        // Each class checked here is one that payload returns, so a tree from read always maps
        // back to its original tag type.
        if (v instanceof Byte) return BYTE;
        if (v instanceof Short) return SHORT;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof RawFloat) return FLOAT;
        if (v instanceof RawDouble) return DOUBLE;
        if (v instanceof byte[]) return BYTE_ARRAY;
        if (v instanceof String) return STRING;
        if (v instanceof ListTag) return LIST;
        if (v instanceof Map) return COMPOUND;
        if (v instanceof int[]) return INT_ARRAY;
        if (v instanceof long[]) return LONG_ARRAY;
        // A null value anywhere in the tree makes write fail here, so callers must not store null.
        throw new IOException("not an NBT value: " + (v == null ? "null" : v.getClass().getName()));
    }

    private static void writeCompound(DataOutputStream out, Map<String, Object> map) throws IOException {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            byte type = typeOf(entry.getValue());
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            writePayload(out, type, entry.getValue());
        }
        // Every compound, the root included, is closed with END, just as compound stops reading at
        // END.
        out.writeByte(END);
    }

    private static void writePayload(DataOutputStream out, byte type, Object v) throws IOException {
        switch (type) {
            case BYTE: out.writeByte((Byte) v); break;
            case SHORT: out.writeShort((Short) v); break;
            case INT: out.writeInt((Integer) v); break;
            case LONG: out.writeLong((Long) v); break;
            case FLOAT: out.writeInt(((RawFloat) v).bits); break;
            case DOUBLE: out.writeLong(((RawDouble) v).bits); break;
            case BYTE_ARRAY: out.writeInt(((byte[]) v).length); out.write((byte[]) v); break;
            case STRING: out.writeUTF((String) v); break;
            case LIST: {
                ListTag list = (ListTag) v;
                // Items whose class does not match this stored type fail with a ClassCastException
                // in writePayload.
                out.writeByte(list.type);
                out.writeInt(list.items.size());
                for (Object item : list.items) {
                    if (list.type == COMPOUND) {
                        // Written without a type byte or name, mirroring the read side.
                        writeCompound(out, (Map<String, Object>) item);
                    } else {
                        writePayload(out, list.type, item);
                    }
                }
                break;
            }
            case COMPOUND: writeCompound(out, (Map<String, Object>) v); break;
            case INT_ARRAY: {
                int[] a = (int[]) v;
                out.writeInt(a.length);
                for (int x : a) out.writeInt(x);
                break;
            }
            case LONG_ARRAY: {
                long[] a = (long[]) v;
                out.writeInt(a.length);
                for (long x : a) out.writeLong(x);
                break;
            }
            default: throw new IOException("unknown NBT tag type " + type);
        }
    }

    // --- dump ---

    static String dump(Object v, String indent) {
        StringBuilder b = new StringBuilder();
        // Each level indents its entries two spaces deeper than its parent.
        if (v instanceof Map) {
            b.append("{\n");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) v).entrySet()) {
                b.append(indent).append("  ").append(entry.getKey()).append(": ")
                        .append(dump(entry.getValue(), indent + "  ")).append('\n');
            }
            b.append(indent).append('}');
        } else if (v instanceof ListTag) {
            ListTag l = (ListTag) v;
            b.append("[type ").append(l.type).append(", ").append(l.items.size()).append(" items");
            // Only the first four items are shown. A list of ten compounds prints "[type 10, 10
            // items", four entries, then "...]".
            for (int i = 0; i < Math.min(4, l.items.size()); i++) {
                b.append("\n").append(indent).append("  - ").append(dump(l.items.get(i), indent + "    "));
            }
            b.append(l.items.size() > 4 ? "\n" + indent + "  ..." : "").append(']');
        } else if (v instanceof byte[]) {
            b.append("byte[").append(((byte[]) v).length).append(']');
        } else if (v instanceof int[]) {
            b.append("int[").append(((int[]) v).length).append(']');
            // Int arrays show up to their first six values; byte and long arrays show only their
            // length.
            for (int i = 0; i < Math.min(6, ((int[]) v).length); i++) b.append(' ').append(((int[]) v)[i]);
        } else if (v instanceof long[]) {
            b.append("long[").append(((long[]) v).length).append(']');
        } else if (v instanceof String) {
            b.append('"').append(v).append('"');
        } else {
            // Suffixes mark the type, so a long prints as 5L, a byte as 3b and a short as 2s.
            // Integers and floats print bare.
            b.append(v).append(v instanceof Long ? "L" : v instanceof Byte ? "b" : v instanceof Short ? "s" : "");
        }
        return b.toString();
    }
}
