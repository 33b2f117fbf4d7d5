import java.nio.charset.StandardCharsets;

// The Basic authorization value of the applet's HTTP requests
public class Base64 {
	public String Base64EncodeString(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
