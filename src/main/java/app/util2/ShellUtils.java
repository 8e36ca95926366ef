/*
 * Starts sh, or su when root is asked for, and writes every command to its stdin followed by exit.
 * It then reads everything the shell prints and waits for it to end. The output, or the exception
 * text, comes back as a Result.
 */
package app.util2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs commands in one sh process, or in su when asRoot is set.
 */
public final class ShellUtils {

    public static final class Result {
        /**
         * What the shell printed, stdout and stderr together, or why it could not run. Empty when
         * nothing was printed or the output was not wanted.
         */
        public final String output;

        public Result(String output) {
            this.output = output;
        }
    }

    /**
     * Writes each command on its own line, then "exit", and waits for the shell to end.
     */
    public static Result execute(String[] cmds, boolean asRoot, boolean wantOutput) {
        StringBuilder output = new StringBuilder();
        try {
            // stderr is merged into stdout, so a single reader collects both in the order they
            // appear.
            Process process = new ProcessBuilder(asRoot ? "su" : "sh").redirectErrorStream(true).start();
            OutputStream os = process.getOutputStream();
            for (String cmd : cmds) {
                // Each command is written as its own line in the platform default charset.
                os.write((cmd + "\n").getBytes());
            }
            // Without exit and the close that follows, the shell would keep waiting for input and
            // readLine would never reach the end.
            os.write("exit\n".getBytes());
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with '\n' and the text has no trailing newline. Two lines "a"
                // and "b" give "a\nb".
                if (output.length() > 0) output.append('\n');
                output.append(line);
            }
            reader.close();
            // waitFor runs after all output is read, so the shell never blocks on a full pipe. The
            // exit code is not kept.
            process.waitFor();
        } catch (Exception e) {
            // su missing, not executable or gone before reading the commands
            if (output.length() > 0) output.append('\n');
            // The exception's text is added after whatever output was already read.
            output.append(e);
        }
        // With wantOutput false the result is "", even when the shell failed.
        return new Result(wantOutput ? output.toString() : "");
    }
}
