package kz.welrelio.packages.datawriters.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.regex.Pattern;

import kz.welrelio.packages.fileformats.csv.DMCCsv;
import kz.welrelio.packages.fileformats.parquet.writer.DMCParquetWriter;
import kz.welrelio.packages.parameters.DMCParameters;

/**
 * Converts lines of a delimited text file into Parquet or CSV. The destination column names come
 * from destHeader.
 */
public class DMCWriteMethod {
	BufferedReader fileReader = null;
	private WeakReference<ResultSet> referenceResultSet = null;
	private DMCParquetWriter parquet = null;
	private DMCCsv csv = null;
	private int numberColumns = 0;
	private String[] columnNames = null;
	private String sourceDelimeter = null;
	private InputStream inputStream = null;
	private long linesCount = 0;
	private String[] columnValue = null;
	private HashMap<Integer, String> columnsValues = null;
	private boolean isFileSkipLinesExpression = false;

	/**
	 * The skip expression is comma-separated "column:value" pairs, with columns counted from 1.
	 * Example: "2:TOTAL,3:N/A" skips any line whose column 2 is TOTAL or whose column 3 is N/A.
	 */
	public DMCWriteMethod(InputStream inputStream) {
		this.inputStream = inputStream;
		fileReader = new BufferedReader(new InputStreamReader(inputStream));
		if (DMCParameters.get().getStringValue("sourceFileSkipLinesExpression") != null) {
			isFileSkipLinesExpression = true;
			columnsValues = new HashMap<Integer, String>();
			columnValue = DMCParameters.get().getStringValue("sourceFileSkipLinesExpression").split(",");
			for (String colVal : columnValue) {
				String[] _kv = colVal.split(":");
				columnsValues.put(Integer.parseInt(_kv[0]), _kv[1]);
			}
		}
		if (DMCParameters.get().getStringValue("sourceFileColumnDelimeter") != null) {
			switch (DMCParameters.get().getStringValue("sourceFileColumnDelimeter")) {
			// The configured two-character text "\t" is mapped to a real tab.
			case "\\t":
				sourceDelimeter = "\t";
				break;

			default:
				sourceDelimeter = DMCParameters.get().getStringValue("sourceFileColumnDelimeter");
				break;
			}
		}
		if (DMCParameters.get().getStringValue("destHeader") != null) {
			columnNames = DMCParameters.get().getStringValue("destHeader").split(",");
			numberColumns = columnNames.length;
		}
	}

	public boolean isFileSkipLinesExpression() {
		return isFileSkipLinesExpression;
	}

	/**
	 * This is the total number of lines in the source. It is needed only when skipping lines at
	 * the bottom.
	 */
	public DMCWriteMethod withLineCount(long linesCount) {
		this.linesCount = linesCount;
		return this;
	}

	private void writeParquetLine(String line) throws IOException {
		parquet.createNewRecord();
		// Pattern.quote makes a delimiter such as "|" or "." match literally. String.split drops
		// trailing empty fields, so trailing delimiters give fewer columns.
		String[] _columns = line.split(Pattern.quote(sourceDelimeter));
		int _numberColumns = _columns.length - 1;
		for (int i = 0; i <= _numberColumns; i++) {
			// columnNames must have at least as many entries as the line has fields.
			parquet.putData(columnNames[i], _columns[i]);
		}
		parquet.writeData();
	}

	private void writeCsvLine(String line) throws IOException {
		csv.createNewLine();
		String[] _columns = line.split(Pattern.quote(sourceDelimeter));
		int _numberColumns = _columns.length - 1;
		for (int i = 0; i <= _numberColumns; i++) {
			csv.putData(_columns[i]);
		}
		csv.writeLine();
	}

	/**
	 * A line is written only if none of the listed columns equals its configured value. The
	 * comparison is exact and case-sensitive.
	 */
	private void writeCsvLineWithSkipLinesExpression(String line) throws IOException {
		csv.createNewLine();
		String[] _columns = line.split(Pattern.quote(sourceDelimeter));
		int _numberColumns = _columns.length - 1;
		boolean isSkipLine = false;
		String _value = null;
		for (int i = 0; i <= _numberColumns; i++) {
			if (columnsValues.containsKey(i + 1)) {
				_value = columnsValues.get(i + 1);
				if (_columns[i].equals(_value)) {
					isSkipLine = true;
					break;
				} else {
					csv.putData(_columns[i]);
				}
			} else {
				csv.putData(_columns[i]);
			}
		}
		if (!isSkipLine) {
			csv.writeLine();
		}
	}

	private void writeCsvHeader() throws IOException {
		csv.createNewLine();
		for (int i = 1; i <= numberColumns; i++) {
			csv.putData(columnNames[i - 1]);
		}
		csv.writeLine();
	}

	private void writeParquet(String fileName) throws Exception {
		parquet = new DMCParquetWriter(fileName);
		parquet.createFile();
		String _line = null;
		try {
			while ((_line = fileReader.readLine()) != null) {
				writeParquetLine(_line);
			}
		} finally {
			parquet.closeFile();
		}
	}

	private void writeCsv(String fileName) throws IOException {
		long _finalLines = 0;
		String _line = null;
		csv = new DMCCsv(fileName);
		if (DMCParameters.get().getStringValue("destHeader") != null) {
			writeCsvHeader();
		}
		// The top lines are skipped after the header is written. The header comes from
		// configuration, not from the file.
		if (DMCParameters.get().getIntValue("sourceFileSkipLinesTop") > 0) {
			for (int i = 1; i <= DMCParameters.get().getIntValue("sourceFileSkipLinesTop"); i++) {
				fileReader.readLine();
			}
		}
		if (DMCParameters.get().getIntValue("sourceFileSkipLinesBottom") > 0) {
			// Example: 100 lines with top 2 and bottom 3 gives 95 lines read after the first 2.
			// The last 3 are never read. A null line ends the output early.
			_finalLines = linesCount - (DMCParameters.get().getIntValue("sourceFileSkipLinesBottom")
					+ DMCParameters.get().getIntValue("sourceFileSkipLinesTop"));
			if (DMCParameters.get().getStringValue("sourceFileSkipLinesExpression") != null) {
				for (long i = 1; i <= _finalLines; i++) {
					_line = fileReader.readLine();
					if (_line != null) {
						writeCsvLineWithSkipLinesExpression(_line);
					}
				}
			} else {
				for (long i = 1; i <= _finalLines; i++) {
					_line = fileReader.readLine();
					if (_line != null) {
						writeCsvLine(_line);
					}
				}
			}
		} else {
			if (DMCParameters.get().getStringValue("sourceFileSkipLinesExpression") != null) {
				while ((_line = fileReader.readLine()) != null) {
					writeCsvLineWithSkipLinesExpression(_line);
				}
			} else {
				while ((_line = fileReader.readLine()) != null) {
					writeCsvLine(_line);
				}
			}
		}
		csv.closeFile();
	}

	public void writeDataToParquetFile(String fileName) throws Exception {
		writeParquet(fileName);
	}

	public void writeDataToCsvFile(String fileName) throws IOException {
		writeCsv(fileName);
	}

}
