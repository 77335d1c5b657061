package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The startup answer, filled by StartupController.StartupParser from
 * <pre>
 * &lt;startup&gt;
 *   &lt;uuid&gt;...&lt;/uuid&gt;
 *   &lt;hosts&gt;&lt;host id="2" url="http://..."/&gt;...&lt;/hosts&gt;
 * &lt;/startup&gt;
 * </pre>
 * or one with an &lt;error&gt; element.
 */
public class StartupResponse extends XmlHandler {

    public boolean error;
    public String uuid;
    /**
     * Server URL by server id (Downloader.getServer).
     */
    public final Map<Integer, String> hosts = new HashMap<Integer, String>();

    private StringBuilder text;

    @Override
    public void startElement(String name, XmlAttributes atts) {
        text = null;
        if (name.equals("error")) {
            error = true;
        } else if (name.equals("uuid")) {
            text = new StringBuilder();
        } else if (name.equals("host")) {
            try {
                hosts.put(Integer.parseInt(atts.getValue("id")), atts.getValue("url"));
            } catch (NumberFormatException e) {
                // a host without a numeric id is skipped
            }
        }
    }

    @Override
    public void characters(char[] ch, int count) {
        if (text != null) {
            text.append(ch, 0, count);
        }
    }

    @Override
    public void endElement(String name) {
        if (text != null && name.equals("uuid")) {
            uuid = text.toString().trim();
        }
        text = null;
    }
}
