package unnamed;

public abstract class XmlHandler {
    public abstract void startElement(String name, XmlAttributes map);
    public abstract void endElement(String name);
    /**
     * Only the first count chars of ch are valid; the parser reuses the array afterwards.
     */
    public abstract void characters(char[] ch, int count);
}
