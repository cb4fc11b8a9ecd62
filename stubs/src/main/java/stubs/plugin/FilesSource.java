/*
 * Stand-in for a document plug-in's source (see Activator): each file of a folder is a document,
 * whose ID is its file name and whose columns are name, size and text, read at each call.
 */
package stubs.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;

public class FilesSource implements DocumentSource {

    private final Path folder;

    public FilesSource(Path folder) {
        this.folder = folder;
    }

    @Override
    public String getID() {
        return "files";
    }

    @Override
    public void initialize() {
        if (!Files.isDirectory(folder)) {
            throw new IllegalStateException("No folder " + folder.toAbsolutePath());
        }
    }

    @Override
    public List<Document> getDocuments(
            List<String> ids, Collection<? extends MetaDataType<?>> columns) {
        List<Document> documents = new ArrayList<>();
        for (String id : ids) {
            Path file = folder.resolve(id);
            if (Files.isRegularFile(file)) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (MetaDataType<?> column : columns) {
                    values.put(column.getID(), value(file, column.getID()));
                }
                documents.add(new FileDocument(id, values));
            }
        }
        return documents;
    }

    @Override
    public List<String> getDocumentIDs(
            Collection<DocumentFilter> filters, MetaDataType<?> orderBy, boolean ascendingOrder) {
        String column = orderBy != null && "size".equals(orderBy.getID()) ? "size" : "name";
        Comparator<String> order = Comparator.comparing(
                id -> (Comparable) value(folder.resolve(id), column));
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(id -> filters.stream().allMatch(
                            filter -> !filter.isFiltering() || id.contains(filter.getFilterString())))
                    .sorted(ascendingOrder ? order : order.reversed())
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public List<String> getDocumentIDs(
            Collection<String> searchSpace, Collection<DocumentFilter> filters,
            MetaDataType<?> orderBy, boolean ascendingOrder) {
        List<String> ids = getDocumentIDs(filters, orderBy, ascendingOrder);
        ids.retainAll(searchSpace);
        return ids;
    }

    private static Object value(Path file, String column) {
        try {
            switch (column) {
                case "name":
                    return file.getFileName().toString();
                case "size":
                    return Files.size(file);
                case "text":
                    return Files.readString(file).strip();
                default:
                    return null;
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private record FileDocument(String id, Map<String, Object> values) implements Document {

        @Override
        public Optional<String> getID() {
            return Optional.of(id);
        }

        @Override
        public String toString() {
            return id + " " + values;
        }

    }

}
