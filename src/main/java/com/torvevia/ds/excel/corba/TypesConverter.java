/*
 * Translates between the CORBA IDL structures, whose strings travel as byte arrays, and the data
 * source's own interfaces and classes, encoding and decoding every string as UTF-8 through two
 * private helpers. Overloads of convert cover each pair, some in one direction and some in both.
 * The structure and iterator conversions call the smaller overloads for their nested info and
 * objects. No state is shared: every method builds a new result from its argument alone.
 */
package com.torvevia.ds.excel.corba;

import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.DataItem;
import com.torvevia.ds.excel.DataSourceSpec;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IDataSourceStructure;
import com.torvevia.ds.excel.IObjectInfo;
import com.torvevia.ds.excel.IteratorInfo;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.internal.DataSourceInfoImpl;
import com.torvevia.ds.excel.internal.DataSourceStructureImpl;
import com.torvevia.ds.excel.internal.ObjectInfoImpl;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.ColumnInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSObjectInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSParam;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataChunk;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceStructure;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.SampledDataItem;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

/**
 * Converts objects that implements interfaces to their equivalent IDL types
 * implementation
 */
public class TypesConverter
{
    /**
     * Charset name for every byte/String conversion; every Java platform must support UTF-8, so
     * the declared UnsupportedEncodingException is not expected in practice.
     */
    private static final String UTF8 = "UTF-8";

    private static String utf8String(byte[] bytes) throws UnsupportedEncodingException
    {
        return new String(bytes, UTF8);
    }

    private static byte[] utf8Bytes(String value) throws UnsupportedEncodingException
    {
        return value.getBytes(UTF8);
    }

    public static DataSourceSpec convert(DSSpec input) throws Exception
    {
        DataSourceSpec dsSpec = new DataSourceSpec();
        dsSpec.setName(utf8String(input.id));
        dsSpec.setType(utf8String(input.type));
        // Each IDL parameter becomes one name/value entry; a null params array would throw
        // NullPointerException here.
        for (DSParam param : input.params)
        {
            dsSpec.addParam(utf8String(param.name), utf8String(param.value));
        }

        return dsSpec;
    }

    public static DataSourceInfo convert(IDataSourceInfo input) throws Exception
    {
        DataSourceInfo result = new DataSourceInfo();

        result.id = utf8Bytes(input.getId());
        result.type = utf8Bytes(input.getType());

        int currentParamIndex = 0;
        // The array is sized from the map before filling, and the counter places entries in the
        // map's iteration order; getParams is called twice on the assumption that both calls
        // return the same contents.
        result.params = new DSParam[input.getParams().size()];
        for (Map.Entry<String, String> entry : input.getParams().entrySet())
        {
            DSParam dsParam = new DSParam();
            dsParam.name = utf8Bytes(entry.getKey());
            dsParam.value = utf8Bytes(entry.getValue());
            result.params[currentParamIndex] = dsParam;
            currentParamIndex++;
        }
        return result;
    }

    public static IDataSourceInfo convert(DataSourceInfo input) throws Exception
    {
        DataSourceInfoImpl dataSourceInfo =
                new DataSourceInfoImpl(utf8String(input.id), utf8String(input.type));

        for (DSParam param : input.params)
        {
            dataSourceInfo.addParam(utf8String(param.name), utf8String(param.value));
        }
        return dataSourceInfo;
    }

    public static SampledDataItem convert(DataItem input) throws Exception
    {
        SampledDataItem result = new SampledDataItem();
        // Value and format are encoded as UTF-8, while the type is copied unchanged.
        result.value = utf8Bytes(input.getValue());
        result.type = input.getType();
        result.format = utf8Bytes(input.getFormat());

        return result;
    }

    public static SampledDataItem[] convert(DataItem[] inputItems) throws Exception
    {
        // The output keeps the input's length and positions, so an empty input gives an empty
        // array.
        SampledDataItem[] result = new SampledDataItem[inputItems.length];
        for (int i = 0; i < inputItems.length; i++)
        {
            result[i] = TypesConverter.convert(inputItems[i]);
        }

        return result;
    }

    public static DSObjectInfo convert(IObjectInfo input) throws Exception
    {
        DSObjectInfo result = new DSObjectInfo();
        result.name = utf8Bytes(input.getName());
        result.orderIndex = input.getOrderIndex();
        result.qualification = input.getQualification();
        result.type = input.getType();
        // One byte array per sampled string, in the collection's iteration order; two items give a
        // dataItems array of length 2.
        result.dataItems = new byte[input.getSampledDataItems().size()][];
        int counter = 0;
        for (String item : input.getSampledDataItems())
        {
            result.dataItems[counter++] = utf8Bytes(item);
        }

        return result;
    }

    public static DSObjectInfo[] convert(IObjectInfo[] inputObjects) throws Exception
    {
        DSObjectInfo[] result = new DSObjectInfo[inputObjects.length];
        for (int i = 0; i < inputObjects.length; i++)
        {
            result[i] = convert(inputObjects[i]);
        }

        return result;
    }

    public static IObjectInfo convert(DSObjectInfo inputObject) throws Exception
    {
        // Only name, order index, qualification and type are read back; the IDL object's dataItems
        // are not copied into the result.
        ObjectInfoImpl result = new ObjectInfoImpl();
        result.setName(utf8String(inputObject.name));
        result.setOrderIndex(inputObject.orderIndex);
        result.setQualification(inputObject.qualification);
        result.setType(inputObject.type);

        return result;
    }

    public static DataSourceStructure convert(IDataSourceStructure input) throws Exception
    {
        DataSourceStructure result = new DataSourceStructure();
        // Resolves to the IDataSourceInfo overload, then to the IObjectInfo array overload, so
        // nested objects are converted one element at a time.
        result.dsInfo = convert(input.getDataSourceInfo());
        result.objects = convert(input.getObjects());
        return result;
    }

    public static IDataSourceStructure convert(DataSourceStructure input) throws Exception
    {
        // The cast holds because convert(DataSourceInfo) always builds a DataSourceInfoImpl; in
        // the same way convert(DSObjectInfo) always returns an ObjectInfoImpl, so the cast for
        // addObject holds too.
        DataSourceStructureImpl result =
                new DataSourceStructureImpl((DataSourceInfoImpl) convert(input.dsInfo));
        for (int i = 0; i < input.objects.length; i++)
        {
            result.addObject((ObjectInfoImpl) convert(input.objects[i]));
        }

        return result;
    }

    public static DataChunk convert(Chunk input) throws Exception
    {
        DataChunk result = new DataChunk();
        int currentRowIndex = 0;
        // Rows may differ in length: the outer array has one slot per row and each row gets its
        // own array sized to that row. Rows of 3 and 1 values give byte[2][][] with inner lengths
        // 3 and 1, each cell holding one UTF-8 byte array.
        result.data = new byte[input.data.size()][][];
        for (Collection<String> row : input.data)
        {
            int currentColumnIndex = 0;
            result.data[currentRowIndex] = new byte[row.size()][];
            for (String columnValue : row)
            {
                result.data[currentRowIndex][currentColumnIndex] = utf8Bytes(columnValue);
                currentColumnIndex++;
            }

            currentRowIndex++;
        }
        result.isLastChunk = input.isLastChunk;
        return result;
    }

    public static IteratorSpec convert(DataIteratorSpec input) throws Exception
    {
        IteratorSpec result = new IteratorSpec();

        // input.info is an IDL DataSourceInfo, so this uses the decoding overload and yields a
        // DataSourceInfoImpl.
        result.setInfo(TypesConverter.convert(input.info));
        result.setChunkSize(input.chunkSize);

        // ColumnInfo here is the IDL type, not the internal class of the same name; each entry
        // becomes a ColumnSpec with its index and type, added in array order.
        for (ColumnInfo columnInfo : input.colInfoList)
        {
            ColumnSpec columnSpec = new ColumnSpec();
            columnSpec.setIndex(columnInfo.colIndex);
            columnSpec.setType(columnInfo.type);
            result.addColumnSpec(columnSpec);
        }

        return result;
    }

    public static DataIteratorInfo convert(IteratorInfo input) throws Exception
    {
        DataIteratorInfo result = new DataIteratorInfo();
        result.iteratorId = input.getIteratorId();
        result.rowCount = input.getRowCount();
        return result;
    }

}
