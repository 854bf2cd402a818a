/*
 * Walks one local library from start to finish through a single CoreLocalDataTableManager. Every
 * library, member and table ref used later comes from an earlier call on that manager. The flow
 * is: open the folder as a library, print each member's column count, read one page of DM, then
 * print a frequency table built from DM's ref.
 */
import java.nio.file.Path;

import net.ralsania.datatable.library.folder.FolderMember;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTablePage;
import net.ralsania.datatable.manager.local.LocalDataTableRef;
import net.ralsania.datatable.manager.local.LocalLibraryMemberRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

/**
 * Opens the folder given as argument, lists its tables, prints the first rows of DM with
 * formatted values and the frequencies of DM SEX.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CoreLocalDataTableManager manager = new CoreLocalDataTableManager();
        // toAbsolutePath comes before toUri so that a relative argument still gives an absolute
        // file URI. A missing argument throws ArrayIndexOutOfBoundsException.
        IDataTableLibraryRef lib = manager.getLibraryRef(Path.of(args[0]).toAbsolutePath().toUri(), null, null);
        System.out.println("Library " + lib.getName());
        for (LocalLibraryMemberRef m : manager.getLibraryMembers(lib).toList()) {
            // The cast throws ClassCastException if a member holds anything other than a
            // FolderMember.
            System.out.println("  " + m.getName() + ": " + ((FolderMember) m.getMember()).getColumns().size() + " columns");
        }
        // The members are fetched again because the stream from the loop above is used up. equals
        // is case-sensitive, and orElseThrow stops the run when no member is named exactly DM.
        LocalLibraryMemberRef dm = manager.getLibraryMembers(lib).filter(m -> m.getName().equals("DM")).findFirst().orElseThrow();
        LocalDataTableRef ref = manager.getDataTableRef(dm, null, null);
        LocalDataTablePage page = (LocalDataTablePage) manager.getRecords(ref, 0, 5);
        // The page may hold fewer rows than asked for, so the loop is bounded by the page's own
        // row count.
        for (int r = 0; r < page.getRowCount(); r++) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < ref.getMetaData().getColumnCount(); c++) {
                line.append(page.getFormattedDataValue(r, c).getFormatted()).append('\t');
            }
            // trim drops the tab left after the last value.
            System.out.println(line.toString().trim());
        }
        LocalDataTableRef freq = manager.frequencyTable(ref, null, "SEX");
        System.out.println("Frequencies of SEX");
        for (int r = 0; r < freq.getTable().getRowCount(); r++) {
            System.out.println("  " + freq.getTable().getFormattedDataValue(r, "SEX").getFormatted() + "\t"
                    + freq.getTable().getDataValue(r, "COUNT") + "\t" + freq.getTable().getDataValue(r, "PERCENT"));
        }
    }
}
