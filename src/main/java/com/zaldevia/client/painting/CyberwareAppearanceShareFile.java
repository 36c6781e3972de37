/*
 * Builds and checks shareable appearance files. The two export methods wrap encoded data in an
 * envelope of type, version, kind and name, then hand it to write. The two import methods call
 * read, which checks file size, envelope type, version range and kind before returning the inner
 * data object for decoding. All methods are static and share only constants. Each result carries
 * either a payload or a player-facing error message.
 */
package com.zaldevia.client.painting;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Shareable JSON files holding one cyberware paint or one face overlay. The file wraps the preset
 * JSON of CyberwarePaintFileCodec, or the face overlay's own JSON, under a type and kind marker.
 * Every failure is returned in the result, never thrown.
 */
public final class CyberwareAppearanceShareFile {
    /**
     * Pretty printing keeps exported files readable by hand, and this one instance serves every
     * write.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The type and kind strings are written by write and compared exactly in read, so changing any
     * of them makes files written earlier unreadable.
     */
    private static final String FILE_TYPE = "project_zaldevia:cyberware_appearance";
    /**
     * read accepts any version from 1 up to this number, so raising it keeps older files loadable
     * while files from a newer writer are refused.
     */
    private static final int FILE_VERSION = 1;
    private static final String KIND_PAINT = "paint";
    private static final String KIND_FACE_OVERLAY = "face_overlay";
    /**
     * Eight 128 KiB textures in Base64 stay under 1.4 MiB, so a bigger file cannot be valid.
     */
    private static final long MAX_FILE_BYTES = 2L * 1024L * 1024L;

    private CyberwareAppearanceShareFile() {
    }

    /**
     * Checks run in order: a missing asset, then envelope problems from read, then data the codec
     * rejects for this asset. Only the last message names the item.
     */
    public static PaintImportResult importPaint(Path path, CyberwarePaintAsset asset) {
        if (asset == null) {
            return new PaintImportResult(false, "No cyberware is selected.", null, null);
        }
        ReadResult read = read(path, KIND_PAINT);
        if (read.error() != null) {
            return new PaintImportResult(false, read.error(), null, null);
        }
        Optional<CyberwarePaintFileCodec.DecodedPaint> decoded = CyberwarePaintFileCodec.decode(read.data(), asset);
        if (decoded.isEmpty()) {
            return new PaintImportResult(false, "This paint file does not fit " + asset.itemId().m_135815_() + ".", null, null);
        }
        return new PaintImportResult(true, null, decoded.get().profile(), decoded.get().name());
    }

    public static WriteResult exportPaint(Path path, String name, CyberwarePaintAsset asset, CyberwarePaintProfile profile) {
        // The short-circuit keeps isValidFor from being called on a null profile, and no file is
        // written for a profile that does not fit the asset.
        if (asset == null || profile == null || !profile.isValidFor(asset)) {
            return new WriteResult(false, "The paint does not fit this cyberware.", path);
        }
        // The envelope gets the sanitized name, while encode receives the name exactly as given.
        return write(path, KIND_PAINT, CyberwarePaintFileCodec.sanitizeDisplayName(name),
                CyberwarePaintFileCodec.encode(name, profile));
    }

    public static FaceImportResult importFaceOverlay(Path path) {
        ReadResult read = read(path, KIND_FACE_OVERLAY);
        if (read.error() != null) {
            return new FaceImportResult(false, read.error(), null);
        }
        // Any runtime exception from fromJson becomes the damaged-file message instead of escaping
        // to the caller.
        try {
            return new FaceImportResult(true, null, FaceOverlayProfile.fromJson(read.data()));
        } catch (RuntimeException exception) {
            return new FaceImportResult(false, "The appearance file is damaged.", null);
        }
    }

    public static WriteResult exportFaceOverlay(Path path, String name, FaceOverlayProfile profile) {
        if (profile == null) {
            return new WriteResult(false, "There is no face overlay to export.", path);
        }
        return write(path, KIND_FACE_OVERLAY, CyberwarePaintFileCodec.sanitizeDisplayName(name), profile.toJson());
    }

    /**
     * The envelope is filled only after the null-path check, so a missing path returns before any
     * disk access.
     */
    private static WriteResult write(Path path, String kind, String name, JsonObject data) {
        if (path == null) {
            return new WriteResult(false, "No file was chosen.", null);
        }
        JsonObject file = new JsonObject();
        file.addProperty("type", FILE_TYPE);
        file.addProperty("version", FILE_VERSION);
        file.addProperty("kind", kind);
        file.addProperty("name", name);
        file.add("data", data);
        try {
            // toAbsolutePath gives a relative path such as appearance.json a parent directory to
            // create; a path at a file-system root has no parent, and nothing is created.
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // newBufferedWriter truncates an existing file by default, so exporting over a chosen
            // file replaces its contents.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
            return new WriteResult(true, null, path);
        } catch (IOException | RuntimeException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to write cyberware appearance file {}", path, exception);
            return new WriteResult(false, "Could not write " + path.getFileName() + ".", path);
        }
    }

    /**
     * Accepts only an appearance file of the expected kind, written by this version or an older
     * one, and returns its data object.
     */
    private static ReadResult read(Path path, String kind) {
        // isRegularFile also rejects directories and missing files, so both get the same message.
        if (path == null || !Files.isRegularFile(path)) {
            return new ReadResult(null, "The file does not exist.");
        }
        JsonElement root;
        try {
            // The size check comes before reading, so an oversized file is never loaded into
            // memory.
            if (Files.size(path) > MAX_FILE_BYTES) {
                return new ReadResult(null, "The file is too large to be an appearance file.");
            }
            // A parse failure from JsonParser falls into the same catch as a read failure, so both
            // report that the file is not an appearance file.
            root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            return new ReadResult(null, "The file is not an appearance file.");
        }
        if (!root.isJsonObject() || !FILE_TYPE.equals(readString(root.getAsJsonObject(), "type"))) {
            return new ReadResult(null, "The file is not an appearance file.");
        }
        JsonObject json = root.getAsJsonObject();
        JsonElement version = json.get("version");
        // The version must be a JSON number from 1 to FILE_VERSION; a version written as the
        // string "1" is refused.
        if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()
                || version.getAsInt() < 1 || version.getAsInt() > FILE_VERSION) {
            return new ReadResult(null, "This appearance file version is not supported.");
        }
        // Kind is checked only after type and version pass, so a valid file of the other kind gets
        // a message naming what was expected.
        if (!kind.equals(readString(json, "kind"))) {
            return new ReadResult(null, KIND_PAINT.equals(kind)
                    ? "The file does not hold cyberware paint."
                    : "The file does not hold a face overlay.");
        }
        JsonElement data = json.get("data");
        if (data == null || !data.isJsonObject()) {
            return new ReadResult(null, "The appearance file is damaged.");
        }
        return new ReadResult(data.getAsJsonObject(), null);
    }

    /**
     * Missing, non-primitive and non-string values all come back as an empty string, so callers
     * can compare with equals without a null check.
     */
    private static String readString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString()
                : "";
    }

    /**
     * On failure, profile and name are null; on success, error is null.
     */
    public record PaintImportResult(boolean success, String error, CyberwarePaintProfile profile, String name) {
    }

    public record FaceImportResult(boolean success, String error, FaceOverlayProfile profile) {
    }

    public record WriteResult(boolean success, String error, Path path) {
    }

    /**
     * Every construction in read sets exactly one of data and error, and callers test error first.
     */
    private record ReadResult(JsonObject data, String error) {
    }
}
