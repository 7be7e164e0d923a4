/*
 * Walks a remote FTP tree with edtFTPj's FileTransferClient and selects the files whose full
 * remote path matches a regex setting and, when a date range is active, whose modification time
 * falls inside the current job's range. For each selected file it plans a local destination path
 * from its modification time, registers the folders for a later step when reformatting is on, and
 * queues it for download. Calls run in the order constructor, connectToFTP, getFilesToDownload,
 * downloadFiles, disconnect. State is shared through the singletons DMCParameters,
 * DMCFileSystems.get(), DMCArrays and the DMCLoadController worker. The local fileSystems instance
 * only writes the files.
 */
package kz.welrelio.packages.ftp;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

import kz.welrelio.packages.arrays.DMCArrays;
import kz.welrelio.packages.arrays.DMCFolders;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.tools.DMCTools;

public class DMCFTPEdtftpjLoader {

	/**
	 * A separate instance from the DMCFileSystems.get() singleton: this one performs the writes,
	 * while the singleton supplies the folder name for destination paths.
	 */
	private DMCFileSystems	fileSystems		= null;
	private FileTransferClient	ftp				= null;

	private ArrayList<FilePath>	downloadsFiles	= null;
	private String			workingDirectory	= null;

	public DMCFTPEdtftpjLoader ( ) throws IOException {
		ftp = new FileTransferClient( );
		fileSystems = new DMCFileSystems( );
		fileSystems.setBufferWorkingDirectory( );

		downloadsFiles = new ArrayList<>( );
	}

	public void connectToFTP ( ) throws IOException, FTPException {
		ftp.setRemoteHost( DMCParameters.get( ).getStringValue( "host" ) );
		// The port is set only when the setting is present; otherwise the client keeps its own
		// default.
		if ( DMCParameters.get( ).getIntValue( "port" ) != null ) { ftp.setRemotePort( DMCParameters.get( ).getIntValue( "port" ) ); }
		ftp.setUserName( DMCParameters.get( ).getStringValue( "login" ) );
		ftp.setPassword( DMCParameters.get( ).getStringValue( "password" ) );

		ftp.connect( );
		// The connect mode is set on the advanced settings after connect and before the first
		// listing or transfer.
		ftp.getAdvancedFTPSettings( ).setConnectMode( FTPConnectMode.PASV );

		ftp.changeDirectory( DMCParameters.get( ).getStringValue( "sourcePath" ) );
		this.workingDirectory = ftp.getRemoteDirectory( );
	}

	public void disconnect ( ) throws IOException, FTPException {
		ftp.disconnect( );
	}

	public int getFilesToDownload ( ) throws Exception {
		// Файлы без переформатирования сохраняются сразу в папку назначения, иначе в буферную папку
		if ( !DMCParameters.get( ).getBooleanValue( "destReformat" ) ) {
			DMCFileSystems.get( ).setWorkingDirectory( );
		} else {
			DMCFileSystems.get( ).setBufferWorkingDirectory( );
		}

		// The time for the whole recursive walk is printed in whole seconds, so 2500 ms prints "2
		// sec.".
		long startTime = System.currentTimeMillis( );
		getRecursiveFiles( workingDirectory );
		long endTime = System.currentTimeMillis( );

		System.out.println( "getFilesToDownload: " + ( endTime - startTime ) / 1000 + " sec." );

		return downloadsFiles.size( );
	}

	private void getRecursiveFiles ( String dir ) throws Exception {

		long _tmpStartTime = System.currentTimeMillis( );
		// Lists the session's current directory; the recursion depends on the caller having
		// changed into it first, and the dir argument is not read.
		FTPFile[] fileFolders = ftp.directoryList( );
		long _tmpEndTime = System.currentTimeMillis( );

		LocalDateTime _lastModify = null;

		for ( FTPFile remoteObject : fileFolders ) {
			if ( remoteObject.isDir( ) ) {
				// текущий и родительский каталоги не обходятся
				if ( !isPlainFileName( remoteObject.getName( ) ) ) {
					continue;
				}
				String _dirName = remoteObject.getName( );
				// Changes directory by the absolute path built from workingDirectory and the entry
				// name, then reads back the path the server reports.
				ftp.changeDirectory( DMCPath.setPathDelimeter( this.workingDirectory ) + remoteObject.getName( ) );

				this.workingDirectory = ftp.getRemoteDirectory( );
				getRecursiveFiles( workingDirectory );
			} else {
				// The listing's Date is turned into a LocalDateTime in the JVM's default zone.
				// This one value is used both for the range check and for the destination folders,
				// so changing the zone moves files between folders.
				_lastModify = LocalDateTime.ofInstant( remoteObject.lastModified( ).toInstant( ), ZoneId.systemDefault( ) );

				boolean matches = ( DMCPath.setPathDelimeter( this.workingDirectory ) + remoteObject.getName( ) ).matches(
						DMCParameters.get( ).getStringValue( "sourceFileMaskRegex" ) );
				if ( matches && isPlainFileName( remoteObject.getName( ) ) ) {
					boolean _isRange = false;
					// When no range is active, every file whose path matches passes; otherwise the
					// bounds come from the current job of the load controller's worker.
					if ( DMCDateTimeUtils.get( ).isRange( ) ) {
						_isRange = DMCDateTimeUtils.get( ).isDateTimeInRange(
								_lastModify,
								DMCLoadController.getWorker( ).getJobParamStart( ),
								DMCLoadController.getWorker( ).getJobParamEnd( ) );
					} else {
						_isRange = true;
					}

					if ( _isRange ) {
						// Destination directory: the singleton's folder name followed by three
						// levels formatted from the modification time with format_13, format_14
						// and format_15, with each part passed through setPathDelimeter before
						// joining. _tmpFilePath holds the same three levels without the folder
						// name.
						String _workFilePath = new StringBuilder( ).append( DMCPath.setPathDelimeter( DMCFileSystems.get( ).getFolderName( ) ) )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_13 ) ) )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_14 ) ) )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_15 ) ) ).toString( );
						String _tmpFilePath = new StringBuilder( )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_13 ) ) )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_14 ) ) )
								.append( DMCPath.setPathDelimeter( _lastModify.format( DMCDateTimeUtils.get( ).format_15 ) ) ).toString( );

						// Overwritten for each matching file in range, and set before the worker
						// is asked whether to skip the load.
						DMCParameters.get( ).addJsonParam( "originalFileName", _workFilePath + remoteObject.getName( ) );
						// A skipped file is only logged for the database and never queued.
						if ( !DMCLoadController.getWorker( ).isSkipLoad( ) ) {
							DMCLoadController.getWorker( ).safeDeleteDestFile( );

							if ( DMCParameters.get( ).getBooleanValue( "destReformat" ) ) {
								// A folder pair is registered only with reformatting on and only
								// when neither the destination path nor the temporary path is
								// already known, so it records the name of the first file seen for
								// that pair.
								if ( !DMCArrays.get( ).containsDestFolder( _workFilePath ) && !DMCArrays.get( ).containsTmpFolder( _tmpFilePath ) ) {
									DMCFolders _folders = new DMCFolders( );
									_folders.setDestDirPath( _workFilePath );
									_folders.setTmpDirPath( _tmpFilePath );
									_folders.setDestFileName( remoteObject.getName( ) );

									DMCArrays.get( ).putFolder( _folders );
								}
							}

							FilePath _fiFilePath = new FilePath( );
							// The source directory is read from the session at this point, which
							// is the directory just listed.
							_fiFilePath.setSourceFileParh( DMCPath.setPathDelimeter( ftp.getRemoteDirectory( ) ) );
							_fiFilePath.setSourceFileName( remoteObject.getName( ) );
							_fiFilePath.setDestFileName( remoteObject.getName( ) );
							_fiFilePath.setDestDirPath( _workFilePath );
							_fiFilePath.setDateTimeFile( _lastModify );

							downloadsFiles.add( _fiFilePath );

						} else {
							DMCLog.get( ).addLogForDB( "Файл с данными уже существует(файл исключен из загрузки): " + _workFilePath + remoteObject.getName( ) );
						}
					}
				}

				// Prints every file entry, whether or not it was selected.
				System.out.println( DMCPath.setPathDelimeter( this.workingDirectory ) + remoteObject.getName( ) );
			}
		}

		// return to the parent directory after the subtree has been walked
		ftp.changeDirectory( ".." );
		this.workingDirectory = ftp.getRemoteDirectory( );
	}

	private static boolean isPlainFileName ( String name ) {
		return name != null && !name.isEmpty( ) && !name.equals( "." ) && !name.equals( ".." )
				&& name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0;
	}

	/**
	 * Wraps the remote input stream and the local output stream as channels, copies through
	 * DMCTools.fastChannelCopy, then closes both channels, which also closes the streams under
	 * them.
	 */
	private void downloadFile ( FilePath remoteFilePath ) throws FTPException, IOException {
		InputStream in = ftp.downloadStream( remoteFilePath.getSourceFileParh( ) + remoteFilePath.getSourceFileName( ) );
		OutputStream ou = fileSystems.getFileSystem( ).createOutputStream( remoteFilePath.getDestDirPath( ) + remoteFilePath.getDestFileName( ) );

		ReadableByteChannel inputChannel = Channels.newChannel( in );
		WritableByteChannel outputChannel = Channels.newChannel( ou );

		DMCTools.fastChannelCopy( inputChannel, outputChannel );

		inputChannel.close( );
		outputChannel.close( );
	}

	/**
	 * For each queued entry it creates the destination directory if it is missing, deletes an
	 * existing target when replaceData is set, then copies the file and prints the elapsed whole
	 * seconds.
	 */
	public void downloadFiles ( ) throws IOException, FTPException {
		if ( downloadsFiles.size( ) > 0 ) {
			for ( FilePath downloadObject : downloadsFiles ) {
				String downloadFileName = downloadObject.getDestDirPath( ) + downloadObject.getDestFileName( );

				if ( !fileSystems.getFileSystem( ).isExists( downloadObject.getDestDirPath( ) ) ) {
					fileSystems.getFileSystem( ).createDirs( downloadObject.getDestDirPath( ) );
				}

				if ( DMCParameters.get( ).getBooleanValue( "replaceData" ) ) {
					if ( fileSystems.getFileSystem( ).isExists( downloadFileName ) ) {
						fileSystems.getFileSystem( ).deleteFile( downloadFileName );
					}
				}

				long startTime = System.currentTimeMillis( );
				downloadFile( downloadObject );
				long endTime = System.currentTimeMillis( );

				System.out.println(
						downloadObject.getDestDirPath( ) + downloadObject.getDestFileName( ) + " - " + ( endTime - startTime ) / 1000 + "sec." );
				System.out.println( "downloadFiles: " + ( endTime - startTime ) / 1000 + "sec." );
			}
		}
	}

	/**
	 * One planned transfer: the remote directory and name, the local directory and name, and the
	 * modification time that produced the local directory.
	 */
	private class FilePath {
		private String		sourceFileName	= null;
		private String		sourceFileParh	= null;
		private String		destFileName	= null;
		private String		destDirPath		= null;
		private String		tmpDirPath		= null;
		private LocalDateTime	dateTimeFile	= null;

		public String getSourceFileName ( ) {
			return sourceFileName;
		}

		public void setSourceFileName ( String sourceFileName ) {
			this.sourceFileName = sourceFileName;
		}

		public String getSourceFileParh ( ) {
			return sourceFileParh;
		}

		public void setSourceFileParh ( String sourceFileParh ) {
			this.sourceFileParh = sourceFileParh;
		}

		public String getDestFileName ( ) {
			return destFileName;
		}

		public void setDestFileName ( String destFileName ) {
			this.destFileName = destFileName;
		}

		public String getDestDirPath ( ) {
			return destDirPath;
		}

		public void setDestDirPath ( String destDirPath ) {
			this.destDirPath = destDirPath;
		}

		public String getTmpDirPath ( ) {
			return tmpDirPath;
		}

		public void setTmpDirPath ( String tmpDirPath ) {
			this.tmpDirPath = tmpDirPath;
		}

		public LocalDateTime getDateTimeFile ( ) {
			return dateTimeFile;
		}

		public void setDateTimeFile ( LocalDateTime dateTimeFile ) {
			this.dateTimeFile = dateTimeFile;
		}
	}
}
