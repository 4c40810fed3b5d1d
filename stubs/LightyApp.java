// Stand-in for Lighty-app.jar, the Lighty application: prints the heap and properties it was started with.
public class LightyApp {

    public static void main(String[] args) {
        System.out.println("LightyApp stand-in: max heap " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB"
                + ", java.net.preferIPv4Stack=" + System.getProperty("java.net.preferIPv4Stack")
                + ", oracle.jdbc.timezoneAsRegion=" + System.getProperty("oracle.jdbc.timezoneAsRegion"));
    }
}
