/*
 * Stand-in for the platform's kd.bos.dataentity.serialization.DcxmlSerializer: writes the map form of an object
 * as XML with dom4j (declaration <?xml version="1.0" encoding="UTF-8"?>, element per type and property) and
 * reads it back from a string or a URL, through the binder's types.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcxmlSerializer {
    private final DomainModelBinder binder;
    private boolean indent;
    private boolean newlines;

    public DcxmlSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    /** Ids are always read as written. */
    public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
    }

    public String serializeToString(Object obj, Object baseObject) {
        return DataEntitySerializer.toXmlString(obj, indent || newlines);
    }

    public Object deserializeFromString(String xml, Object baseObject) {
        return DataEntitySerializer.fromXmlString(xml, baseObject, binder::bindToType);
    }

    public Object deserialize(URL url, Object baseObject) {
        if (url == null) {
            throw new IllegalArgumentException("metadata resource not found");
        }
        try (InputStream in = url.openStream()) {
            return deserializeFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8), baseObject);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url + ": " + e.getMessage(), e);
        }
    }
}
