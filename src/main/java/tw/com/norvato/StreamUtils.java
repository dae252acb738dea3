/*
 * Null-tolerant close helpers for the four java.io stream kinds, meant for cleanup paths where a
 * failed close should not raise an exception.
 */
package tw.com.norvato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream 工具類別
 */
public class StreamUtils
{

    /**
     * InputStream 在不對外拋出 Exception 的情況下關閉
     */
    public static void closeQuietly(InputStream stream)
    {

        // A null argument is ignored, so this can be called on a stream that was never opened.
        if (stream != null)
        {
            try
            {
                stream.close();
            } catch (IOException e)
            {
                // The IOException is printed to standard error and dropped, so the caller cannot
                // learn that the close failed.
                e.printStackTrace();
            }
        }
    }

    /**
     * OutputStream 在不對外拋出 Exception 的情況下關閉
     */
    public static void closeQuietly(OutputStream stream)
    {

        if (stream != null)
        {
            try
            {
                stream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reader 在不對外拋出 Exception 的情況下關閉
     */
    public static void closeQuietly(Reader reader)
    {

        if (reader != null)
        {
            try
            {
                reader.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writer 在不對外拋出 Exception 的情況下關閉
     */
    public static void closeQuietly(Writer writer)
    {

        // Same null check as the other overloads, so a Writer that was never created is skipped.
        if (writer != null)
        {
            try
            {
                writer.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
