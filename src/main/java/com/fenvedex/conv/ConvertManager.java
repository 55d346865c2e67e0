/*
 * Converts a database file in the old store format into a new file, rebuilding classes first, then
 * every object on the old data pages, then the named roots. Classes are built through this
 * manager's ClassLoader role: loadClass reaches findClass, which turns each old class record into
 * a type definition and registers it with the new type manager. The old page and type classes are
 * handed this manager and a shared writer. Converted objects and roots are queued in an update
 * collector, which is committed to the new store every 2048 pages and after each phase. References
 * to missing objects are counted per type and field path and reported once the file has been
 * written.
 */
package com.fenvedex.conv;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.store.OldClassInfo;
import com.fenvedex.conv1.store.OldDataMultiPage;
import com.fenvedex.conv1.store.OldDataSinglePage;
import com.fenvedex.conv1.store.OldDataStore;
import com.fenvedex.conv1.store.OldMainStoreMgr;
import com.fenvedex.conv1.store.OldMapperPage;
import com.fenvedex.conv1.store.OldPage;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;
import com.fenvedex.conv1.type.OldUserTypeInfo;
import com.fenvedex.o.ALS;
import com.fenvedex.o.CFG;
import com.fenvedex.o.EVC;
import com.fenvedex.o.HMP;
import com.fenvedex.o.HTI;
import com.fenvedex.o.IOM;
import com.fenvedex.o.JPE;
import com.fenvedex.o.LGR;
import com.fenvedex.o.MST;
import com.fenvedex.o.PRU;
import com.fenvedex.o.RFV;
import com.fenvedex.o.SCM;
import com.fenvedex.o.SLV;
import com.fenvedex.o.STV;
import com.fenvedex.o.TDF;
import com.fenvedex.o.TYM;
import com.fenvedex.o.TYW;
import com.fenvedex.o.UNI;
import com.fenvedex.o.VLS;
import com.fenvedex.spi.OType;

/**
 * Extends ClassLoader so that loadClass on an old class name reaches findClass below. A name the
 * parent loader can resolve is returned by the parent without calling findClass.
 */
public final class ConvertManager extends ClassLoader {

    private OldMainStoreMgr m_oldStore;
    private OldTypeManager m_oldTypeManager;
    /**
     * Classes built by findClass, keyed by class name, so a repeated lookup returns the same Class
     * without rebuilding it.
     */
    private HMP m_cachedTypeMap = new HMP(19, 0.5f);
    private MST m_newStore;
    private TYM m_newTypeManager;
    /**
     * Old class name to its 1-based position in the getAllClassInfo array, filled before any class
     * is loaded; the third class maps to 3.
     */
    private HMP m_typeNameToIdMap = new HMP(101, 0.5f);

    /**
     * Cache for getNewTypeId: old type ID to new type ID, filled on the first lookup of each old
     * ID.
     */
    private IOM m_oldToNewTypeIdMap = new IOM(301, 0.5f);

    /**
     * Queues object and root updates until commitUpdates passes them to the new store and replaces
     * the collector. It is null until convertAllObjects creates it, so convertRoots must run after
     * that method.
     */
    private EVC m_updateCollector;

    /**
     * Highest ID seen by convertObject; run stores it in the new file as low and high 32-bit
     * halves.
     */
    long m_maxObjectId;

    /**
     * Reset at the start of each object and each root, and passed down to the old type classes and
     * convertElement.
     */
    private TYW m_writer; // for single field/element

    // For debugging purposes:
    private String m_currentTypeName;
    /**
     * The current type name and object ID, with the path stack below, give context for
     * broken-reference and unexpected-object messages.
     */
    private long m_currentObjectId;
    private ALS m_currentPathStack = new ALS(4);

    // For errors reporting:
    private HMP m_brokenRefMap = new HMP(11, 0.5f);
    private final CFG m_config = CFG.n(null);
    private final LGR m_logger = m_config.B().m();

    /**
     * Accepts exactly two file paths, or three when the third is the literal "verify"; anything
     * else prints the usage line and exits with status 1.
     */
    public static void main(String[] args) {
        if ((args.length < 2) || (args.length > 3)) {
            System.err.println("Usage: java -jar Converter.jar <old-db-file> <new-db-file>");
            System.exit(1);
        }

        if ((args.length == 3) && (!"verify".equals(args[2]))) {
            System.err.println("Usage: java -jar Converter.jar <old-db-file> <new-db-file>");
            System.exit(1);
        }

        ConvertManager convertManager = new ConvertManager();
        convertManager.run(args);
    }

    /**
     * The order of phases matters. Objects need their classes registered so getNewTypeId can find
     * new types by class name, and roots use the collector created during object conversion.
     */
    private void run(String[] args) {
        // Print header:
        System.out.println("ObjectDB 1.0 -> 2.0 file conversion");

        final long startTime = System.currentTimeMillis();

        // Open old file:
        m_oldStore = new OldMainStoreMgr(args[0], args[0], null, false, false, true);
        m_oldTypeManager = m_oldStore.getTypeManager();

        // Create the new file:
        m_newStore = MST.aC(m_config, args[1], 2);

        // Create and open type manager:

        // Create SCM
        SCM scm = new SCM(m_config, UNI.a, this);

        // Create type manager
        TYM typeMgr = new TYM(m_newStore, this, scm, UNI.a, null, new JPE(m_config), false);
        m_newStore.aF(typeMgr);
        m_newTypeManager = m_newStore.aI();

        m_writer = new TYW(m_newTypeManager, false);

        // Process all types (classes):
        convertAllTypes();

        // Process all objects:
        convertAllObjects();

        // Process all roots:
        convertRoots();

        m_newStore.Uz(0);
        // Prepare internal fields (max object ID, low and high parts)
        long maxID = m_maxObjectId;
        // Pairs each number with one half of the maximum ID. The low half masks to 32 bits and the
        // high half shifts right by 32, so 4294967301 gives 5 and 1.
        int[] updateFields = {
            22, (int) (maxID & 0xFFFFFFFFL),
            23, (int) (maxID >> 32)
        };

        // Set internal field value:
        m_newStore.UA(null, true, null, null, updateFields);

        m_newStore.Ux();
        m_oldStore.close();

        // Integer division truncates, so a run shorter than one second reports 0 seconds.
        int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        // Print results
        System.out.print("File has been converted successfully");
        System.out.println(" (Time: " + elapsedSeconds + " seconds)");
        System.out.flush();

        // The report comes after the success line, so a file with broken references still counts
        // as converted.
        if (!(m_brokenRefMap.j())) {
            reportBrokenRefs(); // Report broken objects
        }
    }

    /**
     * The finally block replaces the collector even when the store rejects the batch, so later
     * updates never go to a collector that was already handed over.
     */
    private void commitUpdates() {
        VLS updateBuffer = m_updateCollector.n();
        try {
            m_newStore.UX(null, updateBuffer, -1L);
        } finally {
            updateBuffer.f();
            // Reset new stuff:
            m_updateCollector.o();
            m_updateCollector = new EVC(m_config, m_newStore.Uw(), "Converter1_");
        }
    }

    /**
     * All names are mapped before any class loads, because loading one class can load others. A
     * class that cannot be built aborts the run with a RuntimeException.
     */
    private void convertAllTypes() {
        // Build type to ID mapping
        OldClassInfo[] classes = m_oldStore.getClassManager().getAllClassInfo();

        int length = classes.length;
        for (int i = 0; i < length; i++) {
            m_typeNameToIdMap.v(classes[i].getClassName(), i + 1);
        }
        for (OldClassInfo classInfo : classes) {
            String className = classInfo.getClassName();
            try {
                Class c = loadClass(className);
                m_newTypeManager.ak(c);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Cannot build class " + className);
            }
        }
    }

    /**
     * A type counts as having data when the old class has objects or exclusive index info. Its
     * last-version type ID is shifted left by 4 before lookup, so ID 3 is passed as 48. Any class
     * name the definition returns is loaded first, so that class is built before this one. The
     * result is cached by name.
     */
    protected Class findClass(String className) throws ClassNotFoundException {

        Class cls = (Class) m_cachedTypeMap.y(className);
        if (cls != null) {
            return cls;
        }

        OldClassInfo classInfo = m_oldStore.getClassManager().getClassInfo(className);
        if (classInfo == null) {
            throw new ClassNotFoundException(className);
        }

        boolean hasData = (classInfo.getObjectCount() > 0) || (classInfo.m_exclusiveIndexInfo != null);
        int typeId = classInfo.getLastVersionTypeId();

        OldUserTypeInfo userTypeInfo = (OldUserTypeInfo) m_oldTypeManager.getTypeInfo(typeId << 4, true);
        TDF typeDef = userTypeInfo.convertType(hasData, this);
        if (typeDef.U() != null) {
            loadClass(typeDef.U());
        }

        cls = m_newTypeManager.h(className, typeDef, false);

        m_cachedTypeMap.v(className, cls);
        m_newTypeManager.L().q(cls, typeDef);

        return cls;
    }

    public TYM getNewTypeManager() {
        return m_newTypeManager;
    }

    public OType getNewType(String className) {
        return m_newTypeManager.am(className);
    }

    /**
     * The first argument is ignored; this overload lets convertElement pass along the type ID it
     * read.
     */
    private int getNewObjectTypeId(int notUsed, long id) {
        return getNewObjectTypeId(id);
    }

    /**
     * Returns 0 when the object cannot be read; writeRef then writes a null, and retrieveOldObject
     * has already recorded the broken reference.
     */
    private int getNewObjectTypeId(long id) {
        OldBuffer buffer = retrieveOldObject(id);
        if (buffer == null) {
            return 0;
        } else {
            return getNewTypeId(buffer.readType());
        }
    }

    /**
     * On a miss, resolves the old type's class name to the new type of that name and caches its
     * ID. This relies on convertAllTypes having registered the class.
     */
    public int getNewTypeId(int oldTypeId) {
        Integer newTypeIdInteger = (Integer) m_oldToNewTypeIdMap.y(oldTypeId);
        if (newTypeIdInteger == null) {
            String className = m_oldTypeManager.getTypeInfo(oldTypeId).getClassName();
            int newTypeId = m_newTypeManager.am(className).getId();
            m_oldToNewTypeIdMap.v(oldTypeId, newTypeId);
            return newTypeId;
        }

        return (int) newTypeIdInteger;
    }

    /**
     * Page 0 is skipped. The size line divides the page count by 1024, so 5000 pages print " 4MB
     * (total)". A final commit flushes pages queued after the last multiple of 2048.
     */
    private void convertAllObjects() {

        m_updateCollector = new EVC(m_config, m_newStore.Uw(), "Converter2_");

        OldDataStore dataStore = m_oldStore.getDataStore();
        int pageCount = dataStore.getPageCount();
        for (int i = 1; i < pageCount; i++) {

            // Periodically commit the collected updates
            if ((i > 0) && (i % 2048 == 0)) {
                m_newStore.at(i / 2);
                commitUpdates();
            }

            if (dataStore.isAllocatedPageId(i)) {

                OldPage page = dataStore.openPage(i);
                if (page != null) {
                    int pageType = page.getPageType();
                    // Page types 8 and 9 are handled as single and multi data pages; every other
                    // page type is skipped.
                    if (pageType == 8) {
                        OldDataSinglePage p = (OldDataSinglePage) page;
                        p.convertObjects(this, m_oldTypeManager);
                    } else if (pageType == 9) {
                        OldDataMultiPage p = (OldDataMultiPage) page;
                        p.convertObjects(this, m_oldTypeManager);
                    }
                }
            }
        }
        System.out.println(" " + (pageCount / 1024) + "MB (total)");

        commitUpdates();
    }

    /**
     * Only user types are converted. The maximum ID is updated before the mapper check, so an
     * object whose location lookup throws is logged and not queued, yet still counts toward the
     * stored maximum.
     */
    public void convertObject(long objectId, OldTypeInfo typeInfo, OldBuffer buffer) {

        if (!(typeInfo instanceof OldUserTypeInfo)) {
            // System classes are of no interest to us
            return;
        }

        m_currentTypeName = typeInfo.getClassName();
        m_currentObjectId = objectId;
        m_currentPathStack.j();

        m_maxObjectId = Math.max(objectId, m_maxObjectId);

        int newTypeId = getNewObjectTypeId(typeInfo.getTypeIdAndDim(), objectId);

        m_writer.j(0);
        m_writer.w(0);  // entityTypeId
        m_writer.w(0);  // objectId

        typeInfo.convertObject(buffer, true, this, m_writer);

        OldMapperPage mapper = m_oldStore.getObjectMapper();
        try {
            mapper.getLocation(objectId);
        } catch (RuntimeException re) {
            StringBuffer sb = new StringBuffer(64);
            sb.append("Unexpected object ").append(m_currentTypeName).append('#').append(m_currentObjectId);
            m_logger.i(sb.toString());
            return;
        }
        PRU pru = new PRU(1, new SLV(objectId), 1L, m_writer.r());
        m_updateCollector.l(newTypeId, pru, false);
    }

    /**
     * With isRef, a header length of 0 means null, and a negative length means an object ID whose
     * type is read from the stored object. Otherwise a byte is read: 0 is null, a positive byte
     * gives the type of an external reference, and a negative byte marks an inlined object whose
     * type comes from ~b, so -3 gives 2.
     */
    public void convertElement(OldBuffer buffer, boolean isRef, TYW writer) {

        byte b;

        if (isRef) {

            int refLen = buffer.analyzeFieldHeader();
            if (refLen == 0) {
                // null
                writer.w(0);
                return;
            }

            if (refLen < 0) {
                // ref as objectId:
                long id = buffer.readCompressedULong2();
                int newTypeId = getNewObjectTypeId(id);
                writeRef(newTypeId, id, writer);
                return;
            }
        }

        b = buffer.readByte();

        if (b >= 0) {

            if (b == 0) {
                // null ref
                writer.w(0);
                return;
            }

            // external objectRef
            int typeId = buffer.readType(b);
            long id = buffer.readCompressedULong2();
            int newTypeId = getNewObjectTypeId(typeId, id);

            writeRef(newTypeId, id, writer);
            return;
        }

        // inlined object:
        int typeId = buffer.readType(~b);
        OldTypeInfo typeInfo = m_oldTypeManager.getTypeInfo(typeId);
        typeInfo.convertObject(buffer, false, this, writer);
    }

    /**
     * Entity types are written as references. Other types are embedded by reading the old object
     * again and converting it inline into the same writer.
     */
    private void writeRef(int newTypeId, long id, TYW writer) {

        if (newTypeId == 0) { // null or broken reference
            writer.w(0);
        } else {
            if (m_newTypeManager.aj(newTypeId).isEntity()) {
                RFV.U(newTypeId, new SLV(id), writer);
            } else {
                // Embedded object:
                OldBuffer buffer = retrieveOldObject(id);
                int oldTypeId = buffer.readType();
                OldTypeInfo embeddedTypeInfo = m_oldTypeManager.getTypeInfo(oldTypeId);
                embeddedTypeInfo.convertObject(buffer, false, this, writer);
            }
        }
    }

    /**
     * An exception from the old store is treated like missing data and recorded as broken under
     * the current type and path. The first value read must equal the requested ID; otherwise
     * conversion aborts.
     */
    private OldBuffer retrieveOldObject(long id) {
        byte[] data;
        try {
            data = m_oldStore.retrieveObject(id);
        } catch (RuntimeException re) {
            data = null;
        }
        if (data == null) {
            // Missing object - record it as a broken reference
            collectBrokenReference(id);
            return null;
        }

        final int OID_DESIRED_DATA_LEN = 4;

        OldBuffer buffer = new OldBuffer(data, OID_DESIRED_DATA_LEN);
        long newId = buffer.readCompressedULong2();
        if (newId != id) {
            throw new RuntimeException("Unexpected object ID expected: " + id + ", actual: " + newId);
        }
        return buffer;
    }

    /**
     * Each root's stored data supplies its object ID and old type. The root is queued under its
     * name with -2 as the type argument, and all roots are committed in one batch.
     */
    private void convertRoots() {

        for (String name : m_oldStore.getRootNames()) {

            byte[] data = m_oldStore.retrieveObject(name);
            OldBuffer buffer = new OldBuffer(data, 4);
            long oldId = buffer.readCompressedULong2();
            int oldTypeId = buffer.readType();
            int newTypeId = getNewTypeId(oldTypeId);

            m_writer.j(0);
            RFV.U(newTypeId, new SLV(oldId), m_writer);
            PRU pru = new PRU(1, new STV(name), 0L, m_writer.r());
            m_updateCollector.l(-2, pru, false);
        }

        commitUpdates();
    }

    /**
     * Callers must pair pushPath with popPath so that the stack names the field being converted
     * when a broken reference is recorded.
     */
    public void pushPath(String field) {
        m_currentPathStack.v(field);
    }

    public void popPath() {
        m_currentPathStack.i();
    }

    /**
     * Parts are joined with dots, except before parts that start with '#', so ["items", "#3",
     * "name"] gives "items#3.name".
     */
    private String getPath() {
        StringBuffer sb = new StringBuffer(32);
        int l = m_currentPathStack.l();
        for (int i = 0; i < l; i++) {
            String field = (String) m_currentPathStack.n(i);
            if ((i > 0) && (field.charAt(0) != '#')) {
                sb.append('.');
            }
            sb.append(field);
        }
        return sb.toString();
    }

    // Error handling
    private void collectBrokenReference(long id) {
        StringBuffer sb = new StringBuffer(64);
        sb.append("Type ").append(m_currentTypeName);
        String field = getPath();
        sb.append(", field \"").append(field).append("\"");
        String path = sb.toString();

        Integer numInt = (Integer) m_brokenRefMap.y(path);
        int num = (numInt == null) ? 1 : (numInt + 1);
        m_brokenRefMap.v(path, num);

        sb = new StringBuffer(64);
        sb.append("Broken ref: ");
        sb.append(field).append('@');
        sb.append(m_currentTypeName).append('#').append(m_currentObjectId);
        sb.append(" -> ").append(id);
        m_logger.i(sb.toString());
    }

    /**
     * A count of 1 prints "reference", larger counts print "references", for example "  Type a.B,
     * field "ref" -> 3 broken references".
     */
    private void reportBrokenRefs() {
        System.out.println("Broken references have been found:");

        HTI iterator = new HTI(m_brokenRefMap);
        HMP.E e;
        while ((e = (HMP.E) (Object) iterator.d()) != null) {
            int count = (Integer) e._b;

            StringBuffer sb = new StringBuffer(64);
            sb.append("  ").append((Object) e._a);
            sb.append(" -> ").append(count).append(" broken reference");
            sb.append((count == 1) ? "" : "s");

            System.out.println(sb.toString());
        }
        System.out.println("More information can be found in the log");
        System.out.flush();
    }
}
