/*
 * Pairs a directory with a file name in it; eraseCache joins the two to delete that file.
 */
package unnamed;

final class CacheFileEntry
{
  public String directory;
  public String fileName;
  
  CacheFileEntry(String directory, String fileName)
  {
    this.directory = directory;
    this.fileName = fileName;
  }
}
