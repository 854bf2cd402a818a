package net.ralsania.datatable.io;

import java.util.UUID;

import lombok.Value;

/**
 * A file format: its id, name and file extension.
 */
@Value
public class FileInfo {

    UUID uuid;
    String name;
    String fileExtension;
}
