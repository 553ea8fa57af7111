/*
 * Base class for the iteration loops that decide, point by point, how many steps a fractal orbit
 * takes to escape. Subclasses implement loop on double-precision FastQuaternion values, and
 * bigLoop_p tells a caller whether to call bigLoop instead. The default bigLoop converts its
 * arguments to FastQuaternion and delegates to loop. The static helpers build a platform-specific
 * native library name and load that library, first from the library path and then by extracting it
 * from the classpath resources into a temporary directory. The remaining methods supply default
 * labels, documentation, initial parameters and compiled-code status, which subclasses override as
 * needed.
 */
package us.dorvetia.fractaltop.FractalLoops;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import us.dorvetia.fractaltop.BigQuaternion;
import us.dorvetia.fractaltop.FTCentral;
import us.dorvetia.fractaltop.FastQuaternion;
import us.dorvetia.fractaltop.FractalSpec;
import us.dorvetia.fractaltop.OrbitReporter;

public abstract class FTLooper {
    /**
     * Static flag shared across every loop instance; setAbortTrace writes it for all of them at
     * once.
     */
    protected static boolean ABORT_TRACE = false;
    public static void setAbortTrace(boolean aborting_p) { ABORT_TRACE = aborting_p; }

    /**
     * check for resource maybe containing a loop library
     * @param loopName suffix for name of library
     * @return true if the library was loaded
     */
    public static boolean loadCppObject(String loopName) {
         Object dummy = null;
        boolean library_loaded_p = false;
        String nn = "?";
        try {
            // System.loadLibrary searches java.library.path for the mapped form of this name; a
            // failure here prints nothing and falls through to the resource attempt below.
            nn = getCppLibName(loopName);
            System.loadLibrary(nn);
            library_loaded_p = true;
            System.out.println("FTLooper.loadCppObject: Load SUCCEEDED for "+ nn + " from library");
            FTCentral.message("FTLooper.loadCppObject: Load SUCCEEDED for " + nn + " from library", false);
        }
        catch (Throwable ee) {
            final String msg = "FTLooper.loadCppObject:  Library not loaded: " + nn +
                    "\n error=" + ee + "\n message=" + ee.getMessage();
        }

        if (!library_loaded_p) {
            try {
                // Second attempt: extract the same library from the classpath resources and load
                // it by absolute path.
                loadNativeLibrary(FTLooper.class, loopName);
                library_loaded_p = true;
                System.out.println("FTLooper.loadCppObject: Load SUCCEEDED for "+ nn + " from resources.");
                FTCentral.message("FTLooper.loadCppObject: Load SUCCEEDED for " + nn + " from resources.", false);
            }
            catch (Throwable ee) {
                System.out.println("FTLooper.loadCppObject:  Resource library not loaded: " + nn);
                FTCentral.message("FTLooper.loadCppObject:  Resource library not loaded: " + nn +
                        "\n error=" + ee + "\n message=" + ee.getMessage(), false);
            }
        }
        // True when either attempt loaded the library; exceptions never escape this method, so
        // callers see only this flag.
        return library_loaded_p;
    }

    public static String standardizeArchitectureName (String a)
    {
        // Folds the many spellings JVMs report for os.arch into two names, e.g. amd64 becomes
        // x86_64 and armv8 becomes aarch64; any other value passes through unchanged into the
        // library name.
        if (a.equals("amd64") || a.equals("x86_64") || a.equals("x86-64") ||
            a.equals("x64") || a.equals("Intel 64") || a.equals("EM64T"))
            return "x86_64";
        else if (a.equals("aarch64") || a.equals("armv8") || a.equals("armv81"))
            return "aarch64";
        else
            return a;
    }

    public static String getCppLibName(String loopName)
    {
        String add = "";
        String opsys = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        arch = standardizeArchitectureName(arch);
        // The first match wins: "linux" contains nux but not nix, so it gives linux. When nothing
        // matches, add stays empty and the name comes out as ft__x86_64_<loopName>.
        if (opsys.toLowerCase().contains("win")) add = "win";
        else if (opsys.toLowerCase().contains("mac")) add = "mac";
        else if (opsys.toLowerCase().contains("nix")) add = "unix";
        else if (opsys.toLowerCase().contains("nux")) add = "linux";
        else if (opsys.toLowerCase().contains("aix")) add = "aix";
        else if (opsys.toLowerCase().contains("sunos")) add = "sol";
        // For example, os.name Linux and os.arch amd64 with loopName cubelesszerosq give
        // ft_linux_x86_64_cubelesszerosq.
        return "ft_" + add + "_" + arch + "_" + loopName;
    }

    /**
     * Throws IOException when the resource is absent or cannot be copied; loadCppObject catches
     * that and reports the failure.
     */
    protected static void loadNativeLibrary(java.lang.Class cls,
            String loopName) throws IOException {
        // The name under which extracted native library will be saved
        String nn = System.mapLibraryName(getCppLibName(loopName));

        // Location of the native library inside the resources
        String nativeLibraryPath = "/resources/lib/" + nn;

        // Create temporary directory for the native library
        Path tempDir = Files.createTempDirectory("fractal_native");
        // nn comes from System.mapLibraryName, so it carries the platform prefix and suffix, e.g.
        // libft_linux_x86_64_cubelesszerosq.so on Linux, and the resource must be stored under
        // that full name.
        Path tempLibraryPath = tempDir.resolve(nn);

        // Extract the library from the resources
        try (InputStream inputStream = FTLooper.class.getResourceAsStream(nativeLibraryPath)) {
            if (inputStream == null) {
                throw new IOException("Native library not found: " + nativeLibraryPath);
            }
            // Each call creates a new temporary directory, so Files.copy never finds an existing
            // target file there.
            Files.copy(inputStream, tempLibraryPath);
        }

        // Make the library executable if needed
        File libraryFile = tempLibraryPath.toFile();
        libraryFile.setExecutable(true);

        // Load the extracted native library
        System.load(tempLibraryPath.toAbsolutePath().toString());
        libraryFile.deleteOnExit(); // Ensure temporary files are cleaned up on exit
        // deleteOnExit removes paths in reverse order of registration, so registering the file
        // before its directory lets the file go first and leaves the directory empty when its turn
        // comes.
        tempDir.toFile().deleteOnExit();
    }
    // inheritors override either bigLoop or loop based on Quaternion precision available
    public abstract int loop(FastQuaternion q, FastQuaternion c, FastQuaternion t, int iters);
    /**
     * Default high-precision path: it drops to FastQuaternion precision and reuses loop, so a
     * subclass that only implements loop still answers bigLoop.
     */
    public int bigLoop(BigQuaternion q, BigQuaternion c, BigQuaternion t, int iters) {
        return loop(q.fastQuaternionValue(), c.fastQuaternionValue(), t.fastQuaternionValue(),iters);
    }
    public boolean libLoadedP() { return false; }
    public boolean useCompiledCodeP() { return false; }
    public String getCompiledCodeStatus() { return "Compiled code unavailable"; }
    /**
     * Returns an error text rather than a status because the base class has no compiled code to
     * switch.
     */
    public String toggleUseCompiledCode() { return "Error: FTLooper default"; }

    // true chooses bigLoop, false chooses loop
    public boolean bigLoop_p() { return false; }
    // true means setup methods give real and imaginary components
    public boolean complexPlaneFractalP() { return false; }
    public String getLoopName() { return "<This base class loop does not supply a name.>"; }
    public void traceOrbit(BigQuaternion q,
                BigQuaternion c,
                BigQuaternion t,
                int maxIterations, OrbitReporter lstnr) {
        // The stub reports the missing implementation through the listener and still finishes the
        // listener with maxIterations.
        lstnr.alert("FTLooper.traceOrbit was called with an" +
                " OrbitListener of class " + lstnr.getClass() +
                " - The FTLooper class should define this method if it's to be used.  Caller should check method FTLooper.traceOrbit_p().");
        lstnr.finish(maxIterations);
    }
    /**
     * Callers should check this before calling traceOrbit; it is false here to match the stub
     * above.
     */
    public boolean traceOrbit_p() { return false; }
    public boolean acceptsTrapGif() { return false; }
    public String rString() { return "real"; }
    public String iString() { return "i"; }
    public String jString() { return "j"; }
    public String kString() { return "k"; }
    public String q1String() { return "Z(0)"; }
    public String q2String() { return "Q2"; }
    public String q3String() { return "Q3"; }
    public String formulaString() { return "Q(n+1) = Q(n)^2 + Q2*Q(0) + Q3"; }
    public FastQuaternion q1Init() { return new FastQuaternion(0,0,0,0); }
    public FastQuaternion q2Init() { return new FastQuaternion(0,0,0,0); }
    public FastQuaternion q3Init() { return new FastQuaternion(0,0,0,0); }
    public double rangeInit() { return 3; }
    public int depthInit() { return 10000; }
    public int scanOnInit() { return 0; }
    public double loopsPerColorInit() { return 1.0; }
    public FastQuaternion hAxisInit() { return new FastQuaternion(1,0,0,0); }
    public FastQuaternion vAxisInit() { return new FastQuaternion(0,1,0,0); }
    public String  docString() { return "There is no documentation on this loop."; }

    public void prepare(FractalSpec sp) {
    }
}
