package com.dortafen.kafkador.domain.options;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/**
 * How a record's key or value should be decoded to text for display.
 */
public enum RecordSerde implements RecordDecoder {

    /** UTF-8 text. */
    STRING,
    /** UTF-8 text; validated as JSON when encoding. */
    JSON,
    /** Big-endian 32-bit signed integer. */
    INT,
    /** Big-endian 64-bit signed integer. */
    LONG,
    /** Big-endian IEEE-754 32-bit float. */
    FLOAT,
    /** Big-endian IEEE-754 64-bit double. */
    DOUBLE,
    /** Any binary bytes - shown Base64-encoded. */
    BASE64,
    /** Any binary bytes - shown as lowercase hex. */
    HEX,
    /**
     * Confluent Schema Registry framed data: a {@code 0x00} magic byte, a 4-byte big-endian
     * schema ID, then the payload. Only the header is used: the schema ID and payload size
     * are reported instead of the payload.
     */
    SCHEMA_REGISTRY;

    /** Confluent wire-format header: 1 magic byte + 4 schema-ID bytes. */
    public static final int WIRE_HEADER_LENGTH = 5;

    @Override
    public String decode(byte[] data) {
        // A null payload stays null rather than becoming text, so a missing key or tombstone stays
        // distinguishable.
        if (data == null) {
            return null;
        }
        return switch (this) {
            case STRING, JSON -> new String(data, StandardCharsets.UTF_8);
            // Width must match exactly; ByteBuffer reads big-endian, so bytes 00 00 01 00 show as
            // "256". Any other length yields a note instead of throwing.
            case INT -> data.length == Integer.BYTES
                    ? String.valueOf(ByteBuffer.wrap(data).getInt())
                    : mismatch(data, Integer.BYTES);
            case LONG -> data.length == Long.BYTES
                    ? String.valueOf(ByteBuffer.wrap(data).getLong())
                    : mismatch(data, Long.BYTES);
            case FLOAT -> data.length == Float.BYTES
                    ? String.valueOf(ByteBuffer.wrap(data).getFloat())
                    : mismatch(data, Float.BYTES);
            case DOUBLE -> data.length == Double.BYTES
                    ? String.valueOf(ByteBuffer.wrap(data).getDouble())
                    : mismatch(data, Double.BYTES);
            case BASE64 -> Base64.getEncoder().encodeToString(data);
            case HEX -> HexFormat.of().formatHex(data);
            // Only the header is read: 00 00 00 00 2A followed by ten payload bytes shows as
            // schema id 42, 15 bytes.
            case SCHEMA_REGISTRY -> isWireFormat(data)
                    ? "<Schema Registry data, schema id " + schemaId(data) + ", " + data.length + " bytes>"
                    : notWireFormat(data);
        };
    }

    /**
     * Parses display text back into raw record bytes - the inverse of {@link #decode}.
     * A {@code null} text encodes to {@code null} (a null payload, i.e. a tombstone value).
     *
     * @throws IllegalArgumentException when the text isn't valid content for this format
     */
    public byte[] encode(String text) {
        if (text == null) {
            return null;
        }
        // Checked outside the try so this message isn't replaced by the generic "Not valid ...
        // data" from the IllegalArgumentException handler.
        if (this == SCHEMA_REGISTRY) {
            throw new IllegalArgumentException(
                    "Producing with Schema Registry isn't supported yet; pick another format");
        }
        try {
            return switch (this) {
                case STRING -> text.getBytes(StandardCharsets.UTF_8);
                case JSON -> {
                    // Key order and whitespace survive because the typed text, not the parsed
                    // tree, is stored.
                    JSON_MAPPER.readTree(text); // validate only - keep the stored bytes exactly what was typed
                    yield text.getBytes(StandardCharsets.UTF_8);
                }
                // Surrounding whitespace is ignored for numbers; an out-of-range value such as
                // "3000000000" fails as an int.
                case INT -> ByteBuffer.allocate(Integer.BYTES)
                        .putInt(Integer.parseInt(text.trim())).array();
                case LONG -> ByteBuffer.allocate(Long.BYTES)
                        .putLong(Long.parseLong(text.trim())).array();
                case FLOAT -> ByteBuffer.allocate(Float.BYTES)
                        .putFloat(Float.parseFloat(text.trim())).array();
                case DOUBLE -> ByteBuffer.allocate(Double.BYTES)
                        .putDouble(Double.parseDouble(text.trim())).array();
                // Whitespace is dropped so wrapped or line-broken Base64 still decodes.
                case BASE64 -> Base64.getDecoder().decode(text.replaceAll("\\s", ""));
                case HEX -> HexFormat.of().parseHex(
                        text.replaceAll("\\s", "").replaceFirst("^0[xX]", ""));
                // Unreachable, but the switch must still cover every constant.
                case SCHEMA_REGISTRY -> throw new IllegalStateException("checked above");
            };
        } catch (NumberFormatException e) {
            // NumberFormatException extends IllegalArgumentException, so its handler has to stay
            // ahead of the general one.
            throw new IllegalArgumentException(
                    "'" + abbreviate(text) + "' is not a valid " + label());
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location suffix Jackson appends.
            throw new IllegalArgumentException("Not valid JSON: " + e.getOriginalMessage());
        } catch (IllegalArgumentException e) {
            // Base64 / Hex parse failures
            throw new IllegalArgumentException("Not valid " + label() + " data");
        }
    }

    /** How this format reads as text inside an error message. */
    private String label() {
        return switch (this) {
            case JSON -> "JSON";
            case BASE64 -> "Base64";
            case HEX -> "hex";
            // Other constants appear lowercased, for example "int" or "double".
            default -> name().toLowerCase();
        };
    }

    /** Keeps error messages bounded when echoing a whole payload back. */
    private static String abbreviate(String text) {
        String trimmed = text.trim();
        // Cuts after 40 characters, so a 50-character payload is echoed as its first 40 plus an
        // ellipsis.
        return trimmed.length() <= 40 ? trimmed : trimmed.substring(0, 40) + "…";
    }

    /** Whether the bytes carry the Confluent framing: magic byte {@code 0x00} plus a 4-byte ID. */
    public static boolean isWireFormat(byte[] data) {
        // Five bytes minimum guarantees schemaId can read bytes 1 to 4.
        return data.length >= WIRE_HEADER_LENGTH && data[0] == 0x00;
    }

    /** The big-endian schema ID from a wire-format payload (bytes 1–4). */
    public static int schemaId(byte[] data) {
        // Callers must check isWireFormat first; arrays shorter than five bytes throw.
        return ByteBuffer.wrap(data, 1, 4).getInt();
    }

    /** Note for Schema Registry columns whose bytes lack the Confluent header. */
    public static String notWireFormat(byte[] data) {
        return "<not Schema Registry data: " + data.length + " bytes without the Confluent header>";
    }

    /** Note for an INT/LONG/FLOAT/DOUBLE column whose bytes aren't the right width. */
    private static String mismatch(byte[] data, int expectedBytes) {
        // For example, three bytes under INT read "<3 bytes, not a 4-byte number>".
        return "<" + data.length + " bytes, not a " + expectedBytes + "-byte number>";
    }

    /** Used to validate {@link #JSON} input when encoding. */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

}
