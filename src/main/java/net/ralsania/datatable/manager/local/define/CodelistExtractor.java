package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.Decode;
import net.ralsania.cdisc.define.TranslatedText;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;

import org.jspecify.annotations.Nullable;

/**
 * Extracts the codelists from a library's format catalog for emission as Define-XML
 * {@code CodeList} elements.
 *
 * <p>Each format yields one codelist keyed by its normalized {@code FMTNAME}; each catalog row
 * contributes a coded value ({@code START}) with an optional decode ({@code LABEL}). Building
 * blocks come from {@link OidResolver}.
 */
final class CodelistExtractor {
  private CodelistExtractor() {}

  /**
   * Extracts the codelists in the catalog, keyed by normalized format name.
   *
   * @param aManager the data manager
   * @param aLibrary the library whose catalog to read
   * @return codelists keyed by normalized {@code FMTNAME}, or an empty map if no catalog exists,
   *         it lacks the required columns, or it cannot be read
   */
  static Map<String, CodeList> extract(IDataTableManager aManager, IDataTableLibraryRef aLibrary) {
    try {
      IFormatCatalogRef cat = aManager.getFormatCatalog(aLibrary);
      if (cat == null) {
        return Map.of();
      }
      IDataTableRef ref = aManager.getDataTableRef(cat);
      DataTableMeta md = aManager.getMetaData(ref);

      // FMTNAME and START are required. TYPE and LABEL are optional and yield -1 when absent.
      int iName = colIndex(md, "FMTNAME"), iType = colIndex(md, "TYPE"), iStart = colIndex(md,
          "START"), iLabel = colIndex(md, "LABEL");
      long rowCount = md.getRowCount();
      // A row count above Integer.MAX_VALUE cannot be passed as the int length below, and an empty
      // catalog has nothing to extract. Both give an empty map.
      if (iName < 0 || iStart < 0 || rowCount <= 0 || rowCount > Integer.MAX_VALUE) {
        return Map.of();
      }

      // The whole catalog is read as one page starting at row 0.
      IDataTablePage page = aManager.getRecords(ref, 0L, (int) rowCount);

      // Insertion order keeps codelists in the order their format first appears in the catalog.
      Map<String, CodeList.CodeListBuilder> builders = new LinkedHashMap<>();
      Map<String, List<CodeListItem>> items = new LinkedHashMap<>();
      for (int r = 0; r < page.getRowCount(); r++) {
        String fmt = str(page.getValue(r, iName));
        if (fmt == null || fmt.isBlank()) {
          continue;
        }
        // Spellings that normalize to the same key merge into one codelist. The first row's name
        // and type win through computeIfAbsent.
        String key = OidResolver.normalizeFormatName(fmt);

        String type = iType >= 0 ? str(page.getValue(r, iType)) : null;
        // A missing or null TYPE counts as character. Any value starting with "C" gives text,
        // anything else integer.
        boolean character = type == null || type.toUpperCase(Locale.ROOT).startsWith("C");
        /* A SAS format name already carries its own "$"; keep exactly one on $-prefixed formats. */
        String bareFmt = fmt.startsWith("$") ? fmt.substring(1) : fmt;
        // Example: a character format "$SEX" or "SEX" yields sasFormatName "$SEX", while a numeric
        // "AGEGR" stays "AGEGR".
        builders.computeIfAbsent(key,
            s -> CodeList.builder()
              .oid("CL." + OidResolver.sanitize(key))
              .name(fmt)
              .dataType(character ? "text" : "integer")
              .sasFormatName(character ? "$" + bareFmt : bareFmt));

        String code = str(page.getValue(r, iStart));
        // A row with a null START adds no item. Its format is still registered, so a codelist can
        // end up with no items.
        if (code != null) {
          String label = iLabel >= 0 ? str(page.getValue(r, iLabel)) : null;
          items.computeIfAbsent(key, s -> new ArrayList<>()).add(codeListItem(code, label));
        }
      }

      Map<String, CodeList> result = new LinkedHashMap<>();
      builders.forEach(
          (key, b) -> result.put(key, b.codeListItems(items.getOrDefault(key, List.of())).build()));
      return result;
    } catch (IOException | RuntimeException ex) {
      // Any read failure discards everything built so far and returns an empty map, never a
      // partial result.
      return Map.of();
    }
  }

  private static CodeListItem codeListItem(String aCode, @Nullable String aLabel) {
    CodeListItem.CodeListItemBuilder b = CodeListItem.builder().codedValue(aCode);
    // A blank label produces no Decode. Decodes are always tagged with the language "en".
    if (aLabel != null && !aLabel.isBlank()) {
      TranslatedText tt = new TranslatedText();
      tt.setValue(aLabel);
      tt.setLang("en");
      Decode decode = new Decode();
      decode.setTranslatedTexts(List.of(tt));
      b.decode(decode);
    }
    return b.build();
  }

  private static int colIndex(DataTableMeta aMeta, String aName) {
    return aMeta.containsColumn(aName) ? aMeta.getColumnIndex(aName) : -1;
  }

  private static @Nullable String str(@Nullable Object aValue) {
    return aValue == null ? null : aValue.toString();
  }
}
