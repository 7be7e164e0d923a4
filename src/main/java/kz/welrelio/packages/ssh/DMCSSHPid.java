/*
 * Tells whether a process id is running on a remote host by running ps there over SSH. One
 * connection per host is kept in sshPool and reused, and it is opened on first use. user and
 * password must be set beforehand, because a pooled connection keeps the credentials it was
 * created with.
 */
package kz.welrelio.packages.ssh;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.util.HashMap;

import kz.welrelio.packages.ssh.common.DMCAbstractSshCommon;

public class DMCSSHPid {
    private static DMCSSHPid ourInstance = null;
    private final HashMap<String, DMCAbstractSshCommon> sshPool = new HashMap<>();
    private DMCAbstractSshCommon ssh = null;
    private String user = null;
    private String password = null;
    private final int port = 22;

    public static DMCSSHPid get() {
        if (ourInstance == null) {
            ourInstance = new DMCSSHPid();
        }
        return ourInstance;
    }

    public DMCSSHPid setUser(String user) {
        this.user = user;
        return this;
    }

    public DMCSSHPid setPassword(String password) {
        this.password = password;
        return this;
    }

    public boolean isExistLinuxPid(String host, int linuxPid) throws IOException, JSchException {
        // Prints only the pid column, so a running process yields a header line plus one row.
        String programmName="ps -p " + linuxPid + " --sort=-pid -o pid";
        if (!sshPool.containsKey(host)) {
            sshPool.put(host, new DMCSSH(host, user, password));
        }
        ssh = sshPool.get(host);
        if (ssh == null) {
            ssh = new DMCSSH(host, user, password);
        }
        if (!ssh.isConnected()) {
            ssh.connect();
        }
        // A fresh buffer for each call keeps earlier command output out of this result.
        ssh.setOutput(new StringBuilder());
        ssh.executeCommand(programmName);
        // E.g. pid 4321 running gives "PID\n4321", two lines, so the result is true; a missing
        // process leaves only the header, one line, so the result is false.
        String[] pidArr = ssh.getOutput().toString().trim().split("\n");

        if (pidArr ==null ||  pidArr.length<=1) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Внутренний класс для SSH-коннекта
     */
    private class DMCSSH extends DMCAbstractSshCommon
    {
        public DMCSSH(String host, String user, String password)
        {
            super(host, user, password);
        }
        /**
         * The log hooks do nothing, so pid checks leave no log output.
         */
        @Override
        protected void addLogFile(String log) throws IOException
        {
        }
        @Override
        protected void addLogErrorFile(String logError) throws IOException
        {
        }
        @Override
        protected void closeLogFile() throws IOException
        {
        }
    }
}
