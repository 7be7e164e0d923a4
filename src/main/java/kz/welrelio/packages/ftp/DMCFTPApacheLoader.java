/*
 * Walks a remote FTP tree with Apache Commons Net, collects the files whose full remote path
 * matches a regex setting and whose modification time falls between two date settings, then
 * downloads each one into the local buffer working directory. Calls must run in the order
 * connectToFTP, getFilesToDownload, downloadFiles. The first sets the session's directory and the
 * workingDirectory field, the second fills downloadsFiles by listing recursively, and the third
 * streams each collected entry. All settings come from the shared DMCParameters singleton.
 */
package kz.welrelio.packages.ftp;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.parameters.DMCParameters;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class DMCFTPApacheLoader {

	private DMCFileSystems	fileSystems		= null;
	private FTPClient		ftpClient		= null;
	/**
	 * Only getRecursiveFiles adds to this list and nothing here removes entries, so calling
	 * getFilesToDownload twice keeps the earlier results.
	 */
	private ArrayList<FilePath>	downloadsFiles	= null;
	/**
	 * Absolute path as the server reports it, read back after every directory change so that it
	 * follows the session's current directory.
	 */
	private String			workingDirectory	= null;

	public DMCFTPApacheLoader ( ) {
		ftpClient = new FTPClient( );
		downloadsFiles = new ArrayList<>( );

		// 1024 * 1024 * 100 = 104,857,600 bytes of transfer buffer.
		ftpClient.setBufferSize( 1024 * 1024 * 100 );
	}

	public void connectToFTP ( ) throws IOException {
		// With no port setting the client uses its default FTP port; a port value that is not
		// numeric makes Integer.parseInt throw NumberFormatException before any connection is
		// made.
		if ( DMCParameters.get( ).getStringValue( "port" ) == null ) {
			ftpClient.connect( DMCParameters.get( ).getStringValue( "host" ) );
		} else {
			ftpClient.connect( DMCParameters.get( ).getStringValue( "host" ),
					Integer.parseInt( DMCParameters.get( ).getStringValue( "port" ) ) );
		}

		if ( !ftpClient.login( DMCParameters.get( ).getStringValue( "login" ), DMCParameters.get( ).getStringValue( "password" ) ) ) {
			throw new IOException( "FTP login refused: " + ftpClient.getReplyString( ) );
		}
		// Passive mode and binary type are set after login and before any listing or transfer, so
		// every later data connection uses them.
		ftpClient.enterLocalPassiveMode( );
		ftpClient.setFileType( FTP.BINARY_FILE_TYPE );

		// The result of the change is not checked, so the field takes the directory the server
		// actually reports rather than the configured path.
		ftpClient.changeWorkingDirectory( DMCParameters.get( ).getStringValue( "sourcePath" ) );
		this.workingDirectory = ftpClient.printWorkingDirectory( );

		System.out.println( ftpClient.printWorkingDirectory( ) );
	}

	/**
	 * Returns how many entries the walk collected; the elapsed time prints in whole seconds, so
	 * 2500 ms prints 2.
	 */
	public int getFilesToDownload ( ) throws IOException {
		long startTime = System.currentTimeMillis( );
		getRecursiveFiles( workingDirectory );
		long endTime = System.currentTimeMillis( );
		System.out.println( ( endTime - startTime ) / 1000 );

		return downloadsFiles.size( );
	}

	/**
	 * Lists ".", the session's current directory, so the caller must already have changed into the
	 * directory being walked. For example, at /data a subdirectory "in" is entered,
	 * workingDirectory becomes "/data/in", and the nested call ends by stepping back to /data.
	 */
	private void getRecursiveFiles ( String dir ) throws IOException {
		FTPFile[] ffList = ftpClient.listFiles( "." );
		StringBuilder sb = new StringBuilder( );

		for ( FTPFile ffSource : ffList ) {

			if ( ffSource.isDirectory( ) ) {
				// Names such as ".", ".." or names containing a separator are never entered, which
				// keeps the walk inside the subtree; if CWD fails, the subdirectory is skipped.
				if ( isPlainFileName( ffSource.getName( ) ) && ftpClient.changeWorkingDirectory( ffSource.getName( ) ) ) {
					this.workingDirectory = ftpClient.printWorkingDirectory( );
					getRecursiveFiles( workingDirectory );
				}
			} else {
				sb.setLength( 0 );
				sb.append( DMCPath.setPathDelimeter( this.workingDirectory ) ).append( ffSource.getName( ) );

				// String.matches needs the whole string to match, and the string is the directory
				// path plus the name, so the pattern has to cover the directory part as well.
				boolean matches = sb.toString( ).matches( DMCParameters.get( ).getStringValue( "sourceFileMaskRegex" ) );
				if ( matches && isPlainFileName( ffSource.getName( ) ) ) {
					LocalDateTime fileModify = DMCDateTimeUtils.get( ).getFtpFileDateTime( ffSource );
					if ( DMCDateTimeUtils.get( ).isDateTimeInRange( fileModify, DMCParameters.get( ).getLocalDateTimeValue( "paramStart" ), DMCParameters.get( ).getLocalDateTimeValue( "paramEnd" ) ) ) {
						FilePath downloadObj = new FilePath( );
						// The directory is copied now because workingDirectory keeps changing as
						// the walk goes on.
						downloadObj.setDirName( DMCPath.setPathDelimeter( this.workingDirectory ) );
						downloadObj.setFileName( ffSource.getName( ) );

						downloadsFiles.add( downloadObj );
						System.out.println( ffSource.getName( ) );
					}
				}
			}
		}

		// return to the parent directory after the subtree has been walked
		ftpClient.changeWorkingDirectory( ".." );
		this.workingDirectory = ftpClient.printWorkingDirectory( );
	}

	private static boolean isPlainFileName ( String name ) {
		return name != null && !name.isEmpty( ) && !name.equals( "." ) && !name.equals( ".." )
				&& name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0;
	}

	public void downloadFiles ( ) throws IOException {
		fileSystems = new DMCFileSystems( );
		fileSystems.setBufferWorkingDirectory( );

		if ( downloadsFiles.size( ) > 0 ) {
			for ( FilePath downloadFile : downloadsFiles ) {
				// Every file goes to the buffer working directory under its bare name; the remote
				// directory is not reproduced locally.
				String downloadFileName = fileSystems.getWorkingDirectory( ) + downloadFile.getFileName( );

				if ( !fileSystems.getFileSystem( ).isExists( fileSystems.getWorkingDirectory( ) ) ) {
					fileSystems.getFileSystem( ).createDirs( fileSystems.getWorkingDirectory( ) );
				}

				if ( DMCParameters.get( ).getBooleanValue( "replaceData" ) ) {
					if ( fileSystems.getFileSystem( ).isExists( downloadFileName ) ) {
						fileSystems.getFileSystem( ).deleteFile( downloadFileName );
					}
				}

				// The stream is opened before the try so that the finally block closes it on
				// success and on failure.
				OutputStream outputStream = fileSystems.createOutputStream( downloadFileName );

				boolean retrieve = false;
				long startTime = System.currentTimeMillis( );

				System.out.println( downloadFile.getDirName( ) + downloadFile.getFileName( ) );

				try {
					// a failed transfer is an error: a repeat would append to the same stream
					retrieve = ftpClient.retrieveFile( downloadFile.getDirName( ) + downloadFile.getFileName( ), outputStream );
					if ( retrieve == false ) {
						// The exception ends the loop, so entries after the failed one are not
						// downloaded.
						throw new IOException( "FTP retrieve failed: " + downloadFile.getDirName( ) + downloadFile.getFileName( ) + " - " + ftpClient.getReplyString( ) );
					}

					long endTime = System.currentTimeMillis( );
					System.out.println( ( endTime - startTime ) / 1000 );

					outputStream.flush( );
				} finally {
					outputStream.close( );
				}
			}
		}
	}

	private class FilePath {
		private String	fileName	= null;
		private String	dirName		= null;

		public String getFileName ( ) {
			return fileName;
		}

		public void setFileName ( String fileName ) {
			this.fileName = fileName;
		}

		public String getDirName ( ) {
			return dirName;
		}

		public void setDirName ( String dirName ) {
			this.dirName = dirName;
		}
	}
}
