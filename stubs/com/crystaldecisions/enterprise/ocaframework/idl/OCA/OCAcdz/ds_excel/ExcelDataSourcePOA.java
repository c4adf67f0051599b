// Stand-in for the host's CORBA type ExcelDataSourcePOA (no ORB): the skeleton base class of the Excel data source servant.
package com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel;

public abstract class ExcelDataSourcePOA
{
}
