/*
 * Provides an in-memory Datasource whose connection is a ProducerStream. openConnection creates
 * it, write adds bytes to it, read takes bytes from it, and closeConnection disposes it. Being
 * connected just means that stream exists, and the object serves as its own Info.
 */
package com.milerio.datareader.util;

import com.milerio.android.commons.ProducerStream;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;

public class ProxyDatasource implements Datasource, Datasource.Info {

	public static final String TYPE = "PROXY";
	private String name;
	private int status;
	private ProducerStream producer;

	public ProxyDatasource(String name) {
		this.name = name;
		this.status = 210;
		this.producer = null;
	}

	@Override
	public void closeConnection() {
		if (producer!=null) {
			producer.dispose();
			producer = null;
		}
	}

	@Override
	public void dispose() {
		closeConnection();
		// Unlike closeConnection, dispose also changes status from its initial 210 to 0.
		status = 0;
	}

	@Override
	public Info getInfo() {
		return this;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean isConnected() {
		return producer!=null;
	}

	@Override
	public void openConnection() {
		// Opening again keeps the existing stream instead of replacing it.
		if (producer==null) {
			producer = new ProducerStream();
		}
	}

	@Override
	public int read(byte[] buff, int offset, int len)
			throws DatasourceException {

		// Before openConnection or after closeConnection, read fails with code 200 and write with
		// code 201.
		if (producer==null) {
			throw new DatasourceException(200, "Not connected");
		}
		return producer.read(buff, offset, len);
	}

	@Override
	public void write(byte[] buff, int offset, int len)
			throws DatasourceException {

		if (producer==null) {
			throw new DatasourceException(201, "Not connected");
		}
		producer.add(buff, offset, len);
	}

	@Override
	public String getName() {
		return name;
	}

}
