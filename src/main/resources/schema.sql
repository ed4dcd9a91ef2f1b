-- Meter database: the tables and sequences that LanveZoThread reads and writes.
create table liczniki (
  li_id number(10) primary key,
  li_numer number(10) not null,
  li_po_id number(10),
  LI_PRZED_OST_PO_ID number(10),
  LI_ODCIECIE_MEDIUM char(1) default 'N', -- 'T': medium cut off, 'N': not
  LI_USTAWIONA_TARYFA number(1)
);

create table pomiary (
  PO_ID number(10) primary key,
  PO_CZAS date,
  PO_LI_ID number(10),
  PO_PA_ID number(10)
);

create table wartosci (
  WA_WARTOSC number(15,3),
  WA_WT_ID number(10),
  WA_PO_ID number(10)
);

create table alarmy_typ (
  at_id number(10) primary key,
  at_numer number(10)
);

insert into alarmy_typ (at_id, at_numer) values (1, 1);
insert into alarmy_typ (at_id, at_numer) values (2, 2);
insert into alarmy_typ (at_id, at_numer) values (3, 3);

create table zgloszone_alarmy (
  ZA_ID number(10) primary key,
  ZA_LI_ID number(10),
  ZA_AT_ID number(10),
  ZA_CZAS_ZGLOSZENIA date
);

create sequence PO_PO_ID_SEQ start with 1 increment by 1;
create sequence ZA_ZA_ID_SEQ start with 1 increment by 1;
